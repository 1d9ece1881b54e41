// Stand-in for the vendor's cloud, which can't be had here: the in-memory state of the stand-in
// server (users, devices, sub-users, alarms, messages) and the answers computed from it.
package standin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class CloudState {

    /** A reply: status byte (0 = OK), payload, and the 4-byte length field (-1 = payload length). */
    public record Reply(int status, byte[] body, int lenField) {
        static Reply ok(String s) { return new Reply(0, s.getBytes(StandardCharsets.UTF_8), -1); }
        static Reply st(int status) { return new Reply(status, new byte[0], -1); }
        static Reply id(int id) { return new Reply(0, new byte[0], id); }
    }

    public static final class User {
        public int id, type, parentId;
        public String name, pass, realName, email, mobile, address;
    }

    public static final class Device {
        public String id, name, ctrlPass = "8888";
        /** A camera's link string when set; else its SIP server's fields (see 4/4/1). */
        public String link;
        public boolean online = true;
        public int arm = 3, channel = -1; // arm: 0 unknown, 1 away, 2 stay, 3 disarmed
        public String type() { return id.substring(6, 8); }
        public boolean video() { return type().matches("4[245]") || type().equals(CloudServer.IPCAM_TYPE); }
    }

    public static final class Link { public int id, userId; public String deviceId, name; }

    public static final class Alarm {
        public int id, status, restore, zone;
        public String deviceId, code, memo, time, video = "-1", zoneName = "";
    }

    public static final class Msg { public int id, userId, look; public String title, body, addTime, lookTime = ""; }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    final String host, serverId;
    final int cmdPort, dataPort, mediaPort;
    final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Link> links = new ArrayList<>();
    public final List<Alarm> alarms = new ArrayList<>();
    public final List<Msg> msgs = new ArrayList<>();
    int nextUser, nextLink, nextAlarm, nextMsg;
    /** The user of the latest login; data-port requests that name no user are answered for it. */
    volatile User current;

    CloudState(String host, String serverId, int cmdPort, int dataPort, int mediaPort) {
        this.host = host; this.serverId = serverId;
        this.cmdPort = cmdPort; this.dataPort = dataPort; this.mediaPort = mediaPort;
        seed();
    }

    synchronized void seed() {
        users.clear(); devices.clear(); links.clear(); alarms.clear(); msgs.clear();
        nextUser = 1; nextLink = 31; nextAlarm = 101; nextMsg = 1; current = null;
        User demo = addUser("demo", "demo123", "Demo", "demo@vendor.example", "13900000000", 6, 0);
        User kid = addUser("13800000001", "kid123", "Kid", "kid@vendor.example", "13800000001", 3, demo.id);
        User gran = addUser("13800000002", "gran123", "Grandma", "", "13800000002", 3, demo.id);
        addDevice("1001231000000001", "Home alarm");
        addDevice("1001234400000002", "Recorder");
        addDevice("1001235000000003", "Garden camera");
        addDevice("1001231000000004", "Spare alarm");
        addDevice("1001235000000005", "Spare camera").online = false;
        for (String d : new String[]{"1001231000000001", "1001234400000002", "1001235000000003"})
            link(demo.id, d, devices.get(d).name);
        link(kid.id, "1001231000000001", "Home");
        link(gran.id, "1001234400000002", "Recorder");
        LocalDateTime t = LocalDateTime.now().minusHours(5);
        addAlarm("1001231000000001", "130", "Zone 3 burglary", 0, 3, "Hall", t);
        addAlarm("1001231000000001", "401", "Arm away", 0, 0, "", t.plusHours(1)).status = 2;
        addAlarm("1001234400000002", "130", "Motion at gate", 0, 1, "Gate", t.plusHours(2));
        addAlarm("1001231000000001", "110", "Zone 5 fire", 0, 5, "Kitchen", t.plusHours(3)).status = 1;
        addAlarm("1001235000000003", "130", "Motion in garden", 0, 1, "Garden", t.plusHours(4));
        addMsg(demo.id, "Welcome", "Your account is ready.\nAdd a device to begin.", t);
        addMsg(demo.id, "Service notice", "Maintenance tonight 02:00-03:00.", t.plusHours(2));
        addMsg(kid.id, "Hello", "Grandma comes on Sunday.", t.plusHours(3));
    }

    User addUser(String name, String pass, String real, String email, String mobile, int type, int parent) {
        User u = new User();
        u.id = nextUser++; u.name = name; u.pass = pass; u.realName = real; u.email = email;
        u.mobile = mobile; u.address = ""; u.type = type; u.parentId = parent;
        users.put(u.id, u);
        return u;
    }

    Device addDevice(String id, String name) {
        Device d = new Device();
        d.id = id; d.name = name;
        devices.put(id, d);
        return d;
    }

    Link link(int userId, String deviceId, String name) {
        Link l = new Link();
        l.id = nextLink++; l.userId = userId; l.deviceId = deviceId; l.name = name;
        links.add(l);
        return l;
    }

    Alarm addAlarm(String dev, String code, String memo, int restore, int zone, String zoneName, LocalDateTime t) {
        Alarm a = new Alarm();
        a.id = nextAlarm++; a.deviceId = dev; a.code = code; a.memo = memo; a.restore = restore;
        a.zone = zone; a.zoneName = zoneName; a.time = TIME.format(t);
        Device d = devices.get(dev);
        if (d != null && d.video() && !code.equals("401") && !code.equals("441")) a.video = "1";
        alarms.add(a);
        return a;
    }

    Msg addMsg(int userId, String title, String body, LocalDateTime t) {
        Msg m = new Msg();
        m.id = nextMsg++; m.userId = userId; m.title = title; m.body = body;
        m.addTime = TIME.format(t).substring(0, 16);
        msgs.add(m);
        return m;
    }

    public User byName(String name) { return find(users.values(), u -> u.name.equals(name)); }
    User byId(String id) { try { return users.get(Integer.parseInt(id.trim())); } catch (RuntimeException e) { return null; } }
    public Link linkOf(int userId, String dev) { return find(links, l -> l.userId == userId && l.deviceId.equals(dev)); }
    Device deviceByNumber(long n) { return find(devices.values(), d -> Long.parseLong(d.id) == n); }
    List<Link> linksOf(User u) { return links.stream().filter(l -> l.userId == u.id).collect(Collectors.toList()); }
    List<User> children(User u) { return users.values().stream().filter(c -> c.parentId == u.id).collect(Collectors.toList()); }
    boolean taken(String v, Predicate<User> p) { return !v.isEmpty() && find(users.values(), p) != null; }
    static <T> T find(Iterable<T> all, Predicate<T> p) { for (T t : all) if (p.test(t)) return t; return null; }
    static String f(String[] a, int i) { return i < a.length ? a[i].trim() : ""; }

    // ---- channel A: access server, cmd 4, p0 = 1 login, 2 account, 3 device, 4 sub-user ----

    synchronized Reply access(int p0, String s) {
        String[] a = s.split("#", -1);
        String op = f(a, 0);
        if (p0 == 1) {
            User u = byName(op);
            if (u == null) return Reply.st(2);
            if (!u.pass.equals(f(a, 1))) return Reply.st(3);
            current = u;
            return Reply.ok(loginXml(u));
        }
        if (p0 == 2) return account(op, a);
        if (p0 == 3) return device(op, a);
        if (p0 == 4) return subUser(op, a);
        return Reply.st(2);
    }

    private Reply account(String op, String[] a) {
        switch (op) {
            case "1": {
                String name = f(a, 1), email = f(a, 4), mob = f(a, 5);
                if (name.isEmpty() || f(a, 2).isEmpty()) return Reply.st(2);
                if (byName(name) != null) return Reply.st(3);
                if (taken(email, u -> u.email.equalsIgnoreCase(email))) return Reply.st(4);
                if (taken(mob, u -> u.mobile.equals(mob))) return Reply.st(5);
                User u = addUser(name, f(a, 2), f(a, 3), email, mob, 2, 0);
                u.address = f(a, 6);
                return Reply.id(u.id);
            }
            case "2": return Reply.st(byName(f(a, 1)) != null ? 3 : 0);
            case "3": return Reply.st(taken(f(a, 1), u -> u.email.equalsIgnoreCase(f(a, 1))) ? 4 : 0);
            case "4": return Reply.st(taken(f(a, 1), u -> u.mobile.equals(f(a, 1))) ? 5 : 0);
            case "5": return Reply.st(taken(f(a, 1), u -> u.mobile.equals(f(a, 1))) ? 0 : 1);
            case "6": return Reply.st(taken(f(a, 1), u -> u.email.equalsIgnoreCase(f(a, 1))) ? 0 : 1);
            case "7": {
                User u = byId(f(a, 1));
                if (u == null || f(a, 3).isEmpty()) return Reply.st(1);
                if (!u.pass.equals(f(a, 2))) return Reply.st(2);
                u.pass = f(a, 3);
                return Reply.st(0);
            }
            default: return Reply.st(2);
        }
    }

    private Reply device(String op, String[] a) {
        switch (op) {
            case "1": {
                User u = byId(f(a, 1));
                String dev = f(a, 3);
                if (u == null) return Reply.st(6);
                if (!dev.matches("[1-9]\\d{15}") || f(a, 2).isEmpty()) return Reply.st(2);
                if (!devices.containsKey(dev)) return Reply.st(3);
                if (linkOf(u.id, dev) != null) return Reply.st(4);
                Link l = link(u.id, dev, f(a, 2));
                return Reply.ok(l.id + "#" + dev);
            }
            case "2": {
                Link l = find(links, x -> String.valueOf(x.id).equals(f(a, 1)));
                if (l == null || f(a, 2).isEmpty()) return Reply.st(2);
                l.name = f(a, 2);
                return Reply.st(0);
            }
            case "3": {
                Link l = find(links, x -> String.valueOf(x.id).equals(f(a, 1)));
                if (l == null) return Reply.st(2);
                unlink(l);
                return Reply.st(0);
            }
            case "5": {
                User u = byId(f(a, 1));
                if (u == null) return Reply.ok("3#0#-");
                List<Link> ls = linksOf(u);
                if (ls.isEmpty()) return Reply.ok("4#0#-");
                return Reply.ok("0#" + ls.size() + "#" + ls.stream().map(l -> l.deviceId).collect(Collectors.joining("@")));
            }
            default: return Reply.st(2);
        }
    }

    /** Removes a user's device, and with it what the user had allocated of it to sub-users. */
    void unlink(Link l) {
        links.remove(l);
        User u = users.get(l.userId);
        if (u != null) for (User c : children(u)) links.removeIf(x -> x.userId == c.id && x.deviceId.equals(l.deviceId));
    }

    private Reply subUser(String op, String[] a) {
        switch (op) {
            case "1": {
                User p = byId(f(a, 7));
                String name = f(a, 1), email = f(a, 4), mob = f(a, 5);
                if (p == null || name.isEmpty() || f(a, 2).isEmpty()) return Reply.st(2);
                if (byName(name) != null) return Reply.st(3);
                if (taken(email, u -> u.email.equalsIgnoreCase(email))) return Reply.st(4);
                if (taken(mob, u -> u.mobile.equals(mob))) return Reply.st(5);
                if (children(p).size() >= 8) return Reply.st(6);
                User u = addUser(name, f(a, 2), f(a, 3), email, mob, 3, p.id);
                u.address = f(a, 6);
                return Reply.id(u.id);
            }
            case "2": {
                User u = byName(f(a, 1));
                if (u == null || u.parentId == 0) return Reply.st(2);
                users.remove(u.id);
                links.removeIf(l -> l.userId == u.id);
                msgs.removeIf(m -> m.userId == u.id);
                return Reply.st(0);
            }
            case "3": {
                User u = byName(f(a, 1));
                String email = f(a, 3), mob = f(a, 4);
                if (u == null) return Reply.st(2);
                if (taken(email, x -> x != u && x.email.equalsIgnoreCase(email))) return Reply.st(4);
                if (taken(mob, x -> x != u && x.mobile.equals(mob))) return Reply.st(5);
                u.realName = f(a, 2); u.email = email; u.mobile = mob; u.address = f(a, 5);
                if (!f(a, 6).isEmpty()) u.pass = f(a, 6);
                return Reply.st(0);
            }
            case "4": {
                User u = byName(f(a, 1));
                if (u == null || f(a, 2).isEmpty()) return Reply.st(2);
                u.pass = f(a, 2);
                return Reply.st(0);
            }
            case "5": case "6": {
                User p = byId(f(a, 1)), c = byId(f(a, 3));
                String dev = f(a, 2);
                if (p == null || c == null || c.parentId != p.id || linkOf(p.id, dev) == null) return Reply.st(2);
                Link have = linkOf(c.id, dev);
                if (op.equals("6")) {
                    if (have != null) links.remove(have);
                    return Reply.st(0);
                }
                if (have != null) return Reply.st(4);
                link(c.id, dev, f(a, 4).isEmpty() ? linkOf(p.id, dev).name : f(a, 4));
                return Reply.st(0);
            }
            case "7": {
                User u = byId(f(a, 1));
                if (u == null) return Reply.st(2);
                return Reply.ok("<BODY><NextUser id=\"" + u.id + "\" UserName=\"" + x(u.name) + "\" RealName=\"" + x(u.realName)
                        + "\" Password=\"" + x(u.pass) + "\" Email=\"" + x(u.email) + "\" Phone=\"" + x(u.mobile)
                        + "\" Address=\"" + x(u.address) + "\"/></BODY>");
            }
            case "8": {
                User u = byId(f(a, 1));
                if (u == null) return Reply.st(2);
                return Reply.ok(body(linksOf(u).stream().map(l -> "<TerInfo id=\"" + l.id + "\" DeviceID=\"" + l.deviceId
                        + "\" DeviceName=\"" + x(l.name) + "\"/>").collect(Collectors.toList()), 2049, ""));
            }
            default: return Reply.st(2);
        }
    }

    // ---- channel D: data server (also used by the command socket for the same queries) ----

    synchronized Reply data(int p0, int p1, String s, User who, int budget) {
        String[] a = s.split("#", -1);
        String k = p0 + "/" + p1;
        switch (k) {
            case "5/1": {
                User u = byId(f(a, 0));
                if (u == null || !u.name.equals(f(a, 1))) u = who;
                if (u == null) return Reply.st(6);
                current = u;
                return Reply.ok(deviceListXml(u, budget));
            }
            case "3/2": return Reply.ok(String.valueOf(alarmsOf(f(a, 0), null).size()));
            case "3/3": return Reply.ok(alarmXml(alarmsOf(f(a, 0), null), f(a, 1), f(a, 2), budget));
            case "3/4": return who == null ? Reply.st(6) : Reply.ok(String.valueOf(alarmsOf(null, who).size()));
            case "3/5": return who == null ? Reply.st(6) : Reply.ok(alarmXml(alarmsOf(null, who), f(a, 0), f(a, 1), budget));
            case "6/8": {
                User u = byId(f(a, 1));
                if (u == null) return Reply.st(6);
                List<Msg> ms = msgs.stream().filter(m -> m.userId == u.id).sorted(Comparator.comparingInt((Msg m) -> m.id).reversed())
                        .collect(Collectors.toList());
                if (f(a, 0).equals("MessageNum")) return Reply.ok(String.valueOf(ms.size()));
                if (f(a, 0).equals("MessageList")) return Reply.ok(body(page(ms, f(a, 2), f(a, 3)).stream().map(m -> "<AObj id=\""
                        + m.id + "\" mtitle=\"" + x(m.title) + "\" mbody=\"" + x(m.body) + "\" lookvalue=\"" + m.look
                        + "\" addtime=\"" + m.addTime + "\" looktime=\"" + m.lookTime + "\"/>").collect(Collectors.toList()), budget, ""));
                return recipients(u, page(recipientsOf(u), f(a, 2), f(a, 3)));
            }
            case "1/2": {
                User u = byId(f(a, 0));
                return u == null ? Reply.st(6) : recipients(u, recipientsOf(u));
            }
            default: return Reply.st(2);
        }
    }

    /** Alarms of one device, or of every device the user follows; newest first. */
    List<Alarm> alarmsOf(String dev, User u) {
        return alarms.stream().filter(al -> dev != null ? al.deviceId.equals(dev) : linkOf(u.id, al.deviceId) != null)
                .sorted(Comparator.comparingInt((Alarm al) -> al.id).reversed()).collect(Collectors.toList());
    }

    /** Whom a user can send messages to: sub-users, the parent, and users following the same devices. */
    List<User> recipientsOf(User u) {
        return users.values().stream().filter(o -> o != u && (o.parentId == u.id || u.parentId == o.id
                || links.stream().anyMatch(l -> l.userId == o.id && linkOf(u.id, l.deviceId) != null))).collect(Collectors.toList());
    }

    private Reply recipients(User u, List<User> rs) {
        if (rs.isEmpty()) return Reply.ok("0");
        return Reply.ok("{\"table\":[" + rs.stream().map(o -> "{\"AppUserName\":\"" + j(o.name) + "\",\"AppId\":\"" + o.id
                + "\",\"RealName\":\"" + j(o.realName) + "\"}").collect(Collectors.joining(",")) + "]}");
    }

    static <T> List<T> page(List<T> all, String page, String size) {
        int p, n;
        try { p = Integer.parseInt(page); n = Integer.parseInt(size); } catch (NumberFormatException e) { p = 0; n = 10; }
        int from = Math.min(all.size(), Math.max(0, p) * Math.max(1, n));
        return all.subList(from, Math.min(all.size(), from + Math.max(1, n)));
    }

    String alarmXml(List<Alarm> as, String page, String size, int budget) {
        return body(page(as, page, size).stream().map(this::alarmRow).collect(Collectors.toList()), budget, "");
    }

    String alarmRow(Alarm al) {
        return "<AObj id=\"" + al.id + "\" EC=\"" + al.code + "\" ED=\"" + x(al.memo) + "\" ES=\"" + al.status + "\" ET=\""
                + al.time + "\" EBB=\"" + al.restore + "\" DID=\"" + al.deviceId + "\" VideoInfo=\"" + al.video
                + "\" ZoneNo=\"" + al.zone + "\" ZoneName=\"" + x(al.zoneName) + "\"/>";
    }

    String loginXml(User u) {
        List<Link> ls = linksOf(u);
        List<User> cs = children(u);
        List<String> rows = new ArrayList<>();
        ls.forEach(l -> rows.add("<UserDevice id=\"" + l.id + "\" DeviceID=\"" + l.deviceId + "\" DeviceName=\"" + x(l.name) + "\"/>"));
        cs.forEach(c -> rows.add("<NextUser id=\"" + c.id + "\" UserName=\"" + x(c.name) + "\" RealName=\"" + x(c.realName) + "\"/>"));
        String msg = "<MSG Userid=\"" + u.id + "\" UserType=\"" + u.type + "\" HaveDevice=\"" + ls.size() + "\" HaveUser=\""
                + cs.size() + "\" HaveServer=\"Yes\" ServerIp=\"" + host + "\" ServerId=\"" + serverId + "\" AppPort=\""
                + cmdPort + "\" DataPort=\"" + dataPort + "\"/>";
        return body(rows, 2544, msg);
    }

    String deviceListXml(User u, int budget) {
        List<Link> ls = linksOf(u);
        return body(ls.stream().map(l -> {
            Device d = devices.get(l.deviceId);
            return "<UserDevice id=\"" + l.id + "\" DeviceID=\"" + l.deviceId + "\" DeviceName=\"" + x(l.name) + "\" HostID=\""
                    + l.deviceId + "\" LineState=\"" + (d.online ? 1 : 0) + "\" ArmStatus=\"" + d.arm + "\"/>";
        }).collect(Collectors.toList()), budget, "<MSG HaveDevice=\"" + ls.size() + "\" HostListId=\"" + u.id + "\"/>");
    }

    String loginJson(User u) {
        return "{\"userid\":\"" + u.id + "\",\"usertype\":\"" + u.type + "\",\"HaveDevice\":\"" + linksOf(u).size()
                + "\",\"HaveUser\":\"" + children(u).size() + "\",\"HaveServer\":\"Yes\",\"ServerId\":\"" + serverId
                + "\",\"sAppPort\":\"" + cmdPort + "\",\"sDataPort\":\"" + dataPort + "\",\"ServerIp\":\"" + host + "\"}";
    }

    /** {@code <BODY>head rows…</BODY>}, leaving out the rows that would not fit the client's buffer. */
    static String body(List<String> rows, int budget, String head) {
        StringBuilder sb = new StringBuilder("<BODY>").append(head);
        int used = utf8(sb) + 7;
        for (String r : rows) {
            int n = utf8(r);
            if (used + n > budget) break;
            sb.append(r);
            used += n;
        }
        return sb.append("</BODY>").toString();
    }

    static int utf8(CharSequence s) { return s.toString().getBytes(StandardCharsets.UTF_8).length; }
    static String x(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;"); }
    static String j(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"); }
}
