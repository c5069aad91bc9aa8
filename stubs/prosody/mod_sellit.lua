-- Stands in for the Sell It chat server's own logic (OpenFire side): stamps "time", reports messages and receipts to the backend.
--
-- Each chat message a client sends gets the Smack (Jive) property "time" (ms) and is reported to the backend stand-in,
-- which archives it for chat/messages and chat/conversations and says whether the recipient blocked the sender
-- (then the property "blacklisted" is added). Body-less receipts (property "delivered" or "read", same packet id as
-- the message) are reported too. The backend writes its base URL into the file named by sellit_backend_file.
-- Registering an existing user name replaces that account, so a new backend can reuse user ids.

local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local http = require "net.http";
local async = require "util.async";
local usermanager = require "core.usermanager";
local now = require "util.time".now;

local xmlns_props = "http://www.jivesoftware.com/xmlns/xmpp/properties";
local url_file = module:get_option_string("sellit_backend_file");

local function backend_url()
	local f = url_file and io.open(url_file);
	if not f then return nil; end
	local url = f:read("*l");
	f:close();
	return url;
end

-- POSTs the report; waits for the answer when running in a session's async runner.
local function report(data)
	local url = backend_url();
	if not url then
		module:log("warn", "No backend URL in %s; not reported", tostring(url_file));
		return nil;
	end
	local ex = { method = "POST", body = json.encode(data), headers = { ["Content-Type"] = "application/json" } };
	if not async.ready() then
		http.request(url .. "chatrelay", ex, function () end);
		return nil;
	end
	local res, err = async.wait_for(http.request(url .. "chatrelay", ex));
	if not res or res.code ~= 200 then
		module:log("warn", "Backend report failed: %s", tostring(res and res.code or err));
		return nil;
	end
	return json.decode(res.body);
end

local function set_property(props, name, type, value)
	props:maptags(function (tag)
		if tag.name == "property" and tag:get_child_text("name") == name then return nil; end
		return tag;
	end);
	props:add_direct_child(st.stanza("property"):text_tag("name", name):text_tag("value", value, { type = type }));
end

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or stanza.attr.type ~= "chat" then return; end
	local props_el = stanza:get_child("properties", xmlns_props);
	local props = {};
	if props_el then
		for prop in props_el:childtags("property") do
			props[prop:get_child_text("name") or ""] = prop:get_child_text("value");
		end
	end
	local to_node, to_host = jid.split(stanza.attr.to);
	local data = { id = stanza.attr.id, from = origin.username, to = to_node or to_host, properties = props };
	local body = stanza:get_child_text("body");
	if not body then
		if props.delivered or props.read then
			data.type = "receipt";
			report(data);
		end
		return;
	end
	if not props_el then
		props_el = st.stanza("properties", { xmlns = xmlns_props });
		stanza:add_direct_child(props_el);
	end
	data.type, data.body, data.time = "message", body, math.floor(now() * 1000);
	set_property(props_el, "time", "long", tostring(data.time));
	local answer = report(data);
	if answer and answer.blacklisted then
		set_property(props_el, "blacklisted", "boolean", "true");
	end
end

module:hook("pre-message/bare", on_message, 100);
module:hook("pre-message/full", on_message, 100);
module:hook("pre-message/host", on_message, 100);

module:hook("user-registering", function (user)
	if usermanager.user_exists(user.username, user.host) then
		module:log("info", "Replacing account %s@%s", user.username, user.host);
		usermanager.delete_user(user.username, user.host);
	end
end);
