// Stands in for the Sell It backend's item/* endpoints (categories, search, items, image uploads).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import stubserver.Backend.Category;
import stubserver.Backend.Image;
import stubserver.Backend.Item;
import stubserver.Backend.Part;
import stubserver.Backend.Reply;
import stubserver.Backend.Req;
import stubserver.Backend.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Backend.map;

class ItemApi {
    static final List<String> STATUSES = Arrays.asList("active", "sold", "deleted", "expired", "invisible", "pending", "rejected");

    private final Backend b;
    final List<Category> categories;

    ItemApi(Backend b) {
        this.b = b;
        categories = loadCategories();
    }

    /** The category list: class-path resource stubserver/categories.json, else stubs/server/resources/stubserver/categories.json. */
    private List<Category> loadCategories() {
        try (InputStream in = open()) {
            return b.gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<Category>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("category list missing", e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = ItemApi.class.getResourceAsStream("categories.json");
        return in != null ? in : new FileInputStream(new File("stubs/server/resources/stubserver/categories.json"));
    }

    Category category(int id) {
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    Reply handle(String name, Req r) {
        switch (name) {
            case "listcaterories": return listCategories(r);
            case "listitemswithshortinfo": return search(r);
            case "getitem": {
                Item it = b.items.get(Backend.toLong(r.p("itemid"), -1));
                return it == null ? b.error(404, "not_found", "No such item") : b.ok(map("item", json(it, null, true)));
            }
            case "uploaditemimage": {
                for (Part p : r.files) {
                    if (p.name.equals("image")) {
                        Image img = b.storeImage(p.data, Backend.extension(p.fileName));
                        return b.ok(map("image", map("image_url", img.url, "thumb_url", img.thumb_url)));
                    }
                }
                return b.error(400, "validation", "No image");
            }
            default: break;
        }
        User u = b.auth(r);
        if (u == null) return b.unauthorized();
        switch (name) {
            case "listuseritems": {
                List<Object> list = new ArrayList<>();
                for (Item it : newestFirst()) if (it.sellerid == u.id && !it.status.equals("deleted")) list.add(json(it, null, true));
                return b.ok(map("useritems", list));
            }
            case "setitemstatus": {
                Item it = b.items.get(Backend.toLong(r.p("itemid"), -1));
                String status = r.p("itemstatus");
                if (it == null) return b.error(404, "not_found", "No such item");
                if (it.sellerid != u.id) return b.error(403, "forbidden", "Not your item");
                if (!STATUSES.contains(status)) return b.error(400, "validation", "Unknown status");
                it.status = status;
                return b.ok(null);
            }
            case "add_item_with_uploaded_images": return save(u, r, true);
            case "update_item_with_uploaded_images": return save(u, r, false);
            case "additem": return save(u, r, true);
            default: return b.error(404, "not_found", "No such method");
        }
    }

    private Reply listCategories(Req r) {
        boolean white = "androidS5white".equals(r.p("buildname"));
        List<Object> list = new ArrayList<>();
        for (Category c : categories) {
            String icon = b.baseUrl() + "icons/" + c.id + ".png", whiteIcon = b.baseUrl() + "icons/" + c.id + "_white.png";
            list.add(map("id", c.id, "category", c.category, "image_url", white ? whiteIcon : icon, "image_url_white", whiteIcon));
        }
        return b.ok(map("categories", list));
    }

    private Reply search(Req r) {
        double lat = Backend.toDouble(r.p("latitude"), 0), lng = Backend.toDouble(r.p("longitude"), 0);
        double radius = Backend.toDouble(r.p("radius"), 50);
        double min = Backend.toDouble(r.p("minprice"), 0), max = Backend.toDouble(r.p("maxprice"), Double.MAX_VALUE);
        int cat = (int) Backend.toLong(r.p("categoryid"), 0);
        int offset = (int) Backend.toLong(r.p("offset"), 0), limit = (int) Backend.toLong(r.p("limit"), 100);
        String text = r.p("searchtext") == null ? "" : r.p("searchtext").trim().toLowerCase();
        List<Object[]> found = new ArrayList<>();
        for (Item it : newestFirst()) {
            double d = miles(lat, lng, it.latitude, it.longitude);
            if (!it.status.equals("active") || d > radius || it.price < min || it.price > max) continue;
            if (cat != 0 && it.categoryid != cat) continue;
            if (!text.isEmpty() && !(it.title + " " + (it.description == null ? "" : it.description)).toLowerCase().contains(text)) continue;
            found.add(new Object[]{d, it});
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < found.size() && page.size() < limit; i++) {
            page.add(json((Item) found.get(i)[1], (Double) found.get(i)[0], false));
        }
        return b.ok(map("items", page));
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<Item> newestFirst() {
        List<Item> list = new ArrayList<>(b.items.values());
        list.sort((x, y) -> Long.compare(y.itemid, x.itemid));
        return list;
    }

    Map<String, Object> json(Item it, Double distance, boolean full) {
        Category c = category(it.categoryid);
        User seller = b.users.get(it.sellerid);
        Map<String, Object> m = map("itemid", it.itemid, "title", it.title, "price", it.price, "currency", it.currency,
                "categoryid", it.categoryid, "category", c == null ? "" : c.category, "latitude", it.latitude,
                "longitude", it.longitude, "sellerid", it.sellerid, "itemstatuscode", it.status, "postedDate", it.postedDate);
        if (!it.images.isEmpty()) m.put("img_url", it.images.get(0).thumb_url);
        if (distance != null) m.put("distance", distance.floatValue());
        if (full) {
            m.put("description", it.description == null ? "" : it.description);
            m.put("sellerimage", seller == null ? "" : seller.profileimageurl);
            List<Object> imgs = new ArrayList<>();
            for (int i = 0; i < it.images.size(); i++) {
                imgs.add(map("order", i, "url", it.images.get(i).url, "thumb_url", it.images.get(i).thumb_url));
            }
            m.put("images", imgs);
        }
        return m;
    }

    Item addItem(User seller, Item it) {
        it.itemid = b.nextItemId++;
        it.sellerid = seller.id;
        it.postedDate = System.currentTimeMillis() / 1000;
        seller.posted_items++;
        b.items.put(it.itemid, it);
        return it;
    }

    /** add_item_with_uploaded_images, update_item_with_uploaded_images and additem (files matched to imagesstate by name). */
    private Reply save(User u, Req r, boolean isNew) {
        Item old = isNew ? null : b.items.get(Backend.toLong(r.p("itemid"), -1));
        if (!isNew && old == null) return b.error(404, "not_found", "No such item");
        if (old != null && old.sellerid != u.id) return b.error(403, "forbidden", "Not your item");
        String title = r.p("title");
        double price = Backend.toDouble(r.p("price"), -1);
        int cat = (int) Backend.toLong(r.p("categoryid"), -1);
        if (title == null || title.trim().isEmpty()) return b.error(400, "validation", "Missing title");
        if (price < 0) return b.error(400, "validation", "Missing price");
        if (cat <= 0 || category(cat) == null) return b.error(400, "validation", "Missing category");
        List<Image> imgs = new ArrayList<>();
        List<JsonElement> state = imagesState(r.p("imagesstate"));
        if (state == null) return b.error(400, "validation", "Bad imagesstate");
        for (JsonElement e : state) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("file")) continue;
            String file = e.getAsJsonObject().get("file").getAsString();
            Image img = b.images.get(file);
            if (img == null) {
                for (Part p : r.files) {
                if (img == null && file.equals(p.fileName)) img = b.storeImage(p.data, Backend.extension(p.fileName));
            }
            }
            if (img == null) return b.error(400, "validation", "Unknown image " + file);
            imgs.add(img);
        }
        Item it = old != null ? old : new Item();
        it.title = title.trim();
        it.price = (float) price;
        it.categoryid = cat;
        it.latitude = Backend.toDouble(r.p("latitude"), it.latitude);
        it.longitude = Backend.toDouble(r.p("longitude"), it.longitude);
        it.description = r.p("description");
        if (r.p("currency") != null) it.currency = r.p("currency");
        it.images = imgs;
        String status = r.p("status");
        if (STATUSES.contains(status)) it.status = status;
        if (old == null) addItem(u, it);
        return b.ok(map("message", isNew ? "Item posted" : "Item updated", "item", json(it, null, true)));
    }

    /** The imagesstate list, sorted by "order" when given, or null if unreadable; parsed leniently ("[,{...}]" occurs). */
    private static List<JsonElement> imagesState(String s) {
        List<JsonElement> list = new ArrayList<>();
        if (s == null || s.trim().isEmpty()) return list;
        JsonReader reader = new JsonReader(new StringReader(s));
        reader.setLenient(true);
        JsonElement root;
        try {
            root = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            return null;
        }
        if (root.isJsonArray()) for (JsonElement e : root.getAsJsonArray()) if (e.isJsonObject()) list.add(e);
        list.sort(Comparator.comparingLong(e -> {
            JsonObject o = e.getAsJsonObject();
            return o.has("order") ? Backend.toLong(o.get("order").getAsString(), 0) : 0;
        }));
        return list;
    }
}
