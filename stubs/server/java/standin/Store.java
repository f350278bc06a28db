/*
 * Stand-in for the metro app's server: the data store and the actions of the *.aspx services.
 * Loaded from seed.json, it keeps every change (passwords, e-mail bindings, read marks, profiles,
 * feedback, push bindings, booked meetings) for the life of the process. All access goes through
 * methods synchronized on the store.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class Store {

    // ---- seed shapes (field names are the keys of seed.json) ----
    static final class Seed {
        List<Company> companies = new ArrayList<>();
        List<Department> departments = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<FileDoc> files = new ArrayList<>();
        List<Room> rooms = new ArrayList<>();
        List<Meeting> meetings = new ArrayList<>();
        List<Salary> salaries = new ArrayList<>();
        List<Version> versions = new ArrayList<>();
        List<HomeType> homeTypes = new ArrayList<>();
        List<Training> trainings = new ArrayList<>();
    }
    static final class Company { int id; String name; }
    static final class Department { int id, companyId, parentId; String name; }
    static final class User {
        int id, departmentId;
        String loginName, password, fullName, email, postName, sex, phoneNumber, signature;
        transient byte[] photo;
        transient int photoVersion;
    }
    static final class News { int id, departmentId; String title, releaseDate, content; Set<Integer> readBy = new HashSet<>(); }
    static final class FileDoc {
        int id, companyId, departmentId;
        String fileName, fileType, fileNo, author, createDate, contentKeys, content;
        Set<Integer> openedBy = new HashSet<>();
    }
    static final class Room { int id, companyId; String name, note; }
    static final class Meeting {
        int id, roomId, creatorId;
        String name, host, begin, end, examineState, createDate;
        List<Integer> memberIds = new ArrayList<>();
        transient int from, to; // half-day slots, inclusive
    }
    static final class Salary { int userId, monthsAgo; List<SalaryItem> items = new ArrayList<>(); }
    static final class SalaryItem { int type, amount; String name; }
    static final class Version {
        int id, versionCode, minVersionCode;
        String versionType, versionPackage, version, note, addTime, file;
    }
    static final class HomeType { String name; int type, departmentId, orderBy; List<HomeType> children = new ArrayList<>(); }
    static final class Training { int id; String kind, title, text; List<Integer> userIds = new ArrayList<>(); Set<Integer> doneBy = new HashSet<>(); }

    /** A failed action: answered as State "Failed" with this (Chinese) message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) { super(message, null, false, false); }
    }

    static final String AM = "上午", PM = "下午", REFUSED = "3";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Seed seed;
    private final Map<Integer, Company> companies = new HashMap<>();
    private final Map<Integer, Department> departments = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, List<SalaryItem>> salaries = new HashMap<>(); // "user:year:month"
    private final Map<String, byte[]> packages = new HashMap<>();          // file name -> bytes
    private final Map<String, String> codes = new HashMap<>();             // "user|address" -> code
    private final Map<String, String> outbox = new LinkedHashMap<>();      // address -> last mail
    private final Map<Integer, Map<String, String>> pushBindings = new LinkedHashMap<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextMeetingId;

    Store(InputStream seedJson) throws IOException {
        seed = new Gson().fromJson(new InputStreamReader(seedJson, StandardCharsets.UTF_8), Seed.class);
        seed.companies.forEach(c -> companies.put(c.id, c));
        seed.departments.forEach(d -> departments.put(d.id, d));
        seed.users.forEach(u -> users.put(u.id, u));
        YearMonth now = YearMonth.now();
        for (Salary s : seed.salaries) {
            YearMonth ym = now.minusMonths(s.monthsAgo);
            salaries.put(s.userId + ":" + ym.getYear() + ":" + ym.getMonthValue(), s.items);
        }
        for (Meeting m : seed.meetings) {
            m.from = slot(m.begin);
            m.to = slot(m.end);
            if (m.from < 0 || m.to < m.from) throw new IllegalStateException("bad seed meeting " + m.id);
            nextMeetingId = Math.max(nextMeetingId, m.id + 1);
        }
        for (Version v : seed.versions) {
            if (v.file == null) continue;
            try (InputStream in = Store.class.getResourceAsStream("/standin/" + v.file)) {
                if (in == null) throw new IllegalStateException("missing resource /standin/" + v.file);
                packages.put(v.file, in.readAllBytes());
            }
        }
    }

    // ===================== dispatch =====================

    synchronized JsonObject handle(String path, String action, JsonObject q, String base) {
        try {
            switch (path + "#" + action) {
                case "/loginservice.aspx#Login": return login(q, base);
                case "/loginservice.aspx#PasswordRecovery": return passwordRecovery(q);
                case "/loginservice.aspx#BindEmail_ValidateCode": return bindEmailCode(q);
                case "/loginservice.aspx#BindEmail_Check": return bindEmailCheck(q);
                case "/general_service.aspx#TY_BaiduyunPush_LoginBind": return pushBind(q);
                case "/general_service.aspx#KYFW_NewsList_ByPage": return newsList(q);
                case "/general_service.aspx#KYFW_NewsInfo_ById": return newsInfo(q);
                case "/general_service.aspx#TY_Password_Update": return passwordUpdate(q);
                case "/general_service.aspx#TY_FeedBack": return feedback(q);
                case "/general_service.aspx#TY_About_List": return aboutList(q, base);
                case "/general_service.aspx#TY_UserInfo": return userInfo(q, base);
                case "/general_service.aspx#TY_UserUpdate": return userUpdate(q);
                case "/general_service.aspx#TY_Edition_Check": return editionCheck(q, base);
                case "/jhcw_service.aspx#JHCW_FinanceInfo": return financeInfo(q);
                case "/index_service.aspx#Index_MessageTypeInfo": return homeTypes(q);
                case "/index_service.aspx#Index_MessageCountAll": return homeCounts(q);
                case "/bgs_service.aspx#BGS_WJ_FileList_ByPage": return fileList(q);
                case "/bgs_service.aspx#BGS_WJ_FileInfo": return fileInfo(q);
                case "/bgs_service.aspx#BGS_HY_MeetingList_ByPage": return meetingList(q, false);
                case "/bgs_service.aspx#BGS_HY_OurMeetingList_ByPage": return meetingList(q, true);
                case "/bgs_service.aspx#BGS_HY_MeetingInfo_ById": return meetingInfo(q);
                case "/bgs_service.aspx#BGS_HY_MeetingInfo_ById_My": return myMeetingInfo(q);
                case "/bgs_service.aspx#BGS_HY_MeetingSite": return meetingSites(q);
                case "/bgs_service.aspx#BGS_HY_SiteSelection": return siteSelection(q);
                case "/bgs_service.aspx#GG_HYUserList_Tree": return userTree(q);
                case "/bgs_service.aspx#BGS_HY_Scheduled": return schedule(q);
                default: throw new Fail("不支持的请求：" + action);
            }
        } catch (Fail f) {
            return fail(f.getMessage());
        }
    }

    static JsonObject ok(JsonElement message) {
        JsonObject o = new JsonObject();
        o.addProperty("State", "Sucess"); // the protocol's spelling
        o.add("Message", message);
        return o;
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("State", "Sucess");
        o.addProperty("Message", message);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("State", "Failed");
        o.addProperty("Message", message);
        return o;
    }

    // ===================== LoginService.aspx =====================

    private JsonObject login(JsonObject q, String base) {
        User u = byLoginName(str(q, "LoginName").trim());
        if (u == null || !u.password.equals(str(q, "Password"))) throw new Fail("用户名或密码错误");
        JsonObject o = new JsonObject();
        o.addProperty("LoginId", u.id);
        o.addProperty("LoginName", u.loginName);
        o.addProperty("FullName", u.fullName);
        if (!empty(u.email)) o.addProperty("Email", u.email);
        if (u.photo != null) o.addProperty("LoginImgUrl", photoUrl(u, base));
        Department d = departments.get(u.departmentId);
        o.addProperty("CompanyId", d.companyId);
        o.addProperty("CompanyName", companies.get(d.companyId).name);
        o.addProperty("DepartmentId", d.id);
        o.addProperty("DepartmentName", d.name);
        o.addProperty("PostName", u.postName);
        return ok(o);
    }

    private JsonObject passwordRecovery(JsonObject q) {
        String name = str(q, "LoginName").trim();
        if (name.isEmpty()) throw new Fail("请输入用户名");
        User u = byLoginName(name);
        if (u == null) throw new Fail("用户不存在");
        if (empty(u.email)) throw new Fail("该用户未绑定邮箱");
        u.password = sixDigits();
        outbox.put(u.email.toLowerCase(Locale.ROOT), u.password);
        return ok("新密码已发送至邮箱 " + mask(u.email));
    }

    private JsonObject bindEmailCode(JsonObject q) {
        User u = user(q);
        String email = str(q, "Email").trim();
        if (!EMAIL.matcher(email).matches()) throw new Fail("邮箱格式不正确");
        String code = sixDigits();
        codes.put(u.id + "|" + email.toLowerCase(Locale.ROOT), code);
        outbox.put(email.toLowerCase(Locale.ROOT), code);
        return ok("验证码已发送");
    }

    private JsonObject bindEmailCheck(JsonObject q) {
        User u = user(q);
        String email = str(q, "Email").trim();
        String key = u.id + "|" + email.toLowerCase(Locale.ROOT);
        String code = str(q, "Code").trim();
        if (code.isEmpty() || !code.equals(codes.get(key))) throw new Fail("验证码错误");
        codes.remove(key);
        u.email = email;
        return ok("邮箱绑定成功");
    }

    // ===================== General_Service.aspx =====================

    private JsonObject pushBind(JsonObject q) {
        User u = user(q);
        if (str(q, "user_id").isEmpty()) throw new Fail("推送绑定信息不完整");
        Map<String, String> b = new LinkedHashMap<>();
        for (String k : new String[] {"user_id", "channel_id", "APPType"}) b.put(k, str(q, k));
        pushBindings.put(u.id, b);
        return ok("绑定成功");
    }

    private JsonObject newsList(JsonObject q) {
        User u = user(q);
        int dept = num(q, "DepartmentId", -1);
        List<News> all = seed.news.stream().filter(n -> n.departmentId == dept)
                .sorted(Comparator.comparing((News n) -> n.releaseDate).thenComparingInt(n -> n.id).reversed())
                .collect(Collectors.toList());
        JsonArray rows = new JsonArray();
        for (News n : page(all, q)) {
            JsonObject r = new JsonObject();
            r.addProperty("NewsId", n.id);
            r.addProperty("Title", n.title);
            r.addProperty("IsRead", n.readBy.contains(u.id) ? 1 : 0);
            rows.add(r);
        }
        return ok(pageOf(all.size(), rows));
    }

    private JsonObject newsInfo(JsonObject q) {
        User u = user(q);
        int id = num(q, "NewsId", 0);
        News n = seed.news.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail("新闻不存在"));
        n.readBy.add(u.id);
        JsonObject o = new JsonObject();
        o.addProperty("Title", n.title);
        o.addProperty("Content", Des.encrypt(n.content, Des.KEY_CONTENT));
        o.addProperty("ReleaseDate", n.releaseDate);
        return ok(o);
    }

    private JsonObject passwordUpdate(JsonObject q) {
        User u = user(q);
        if (!u.password.equals(str(q, "OldPwd"))) throw new Fail("原密码错误");
        String one = str(q, "NewPwdOne");
        if (one.isEmpty()) throw new Fail("新密码不能为空");
        if (!one.equals(str(q, "NewPwdTwo"))) throw new Fail("两次输入的新密码不一致");
        u.password = one;
        return ok("密码修改成功");
    }

    private JsonObject feedback(JsonObject q) {
        User u = user(q);
        String note;
        try {
            note = Des.decrypt(str(q, "Note"), Des.KEY_FEEDBACK);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fail("反馈内容无法识别，请重新提交");
        }
        if (note.trim().isEmpty()) throw new Fail("反馈内容不能为空");
        Map<String, String> f = new LinkedHashMap<>();
        f.put("LoginId", String.valueOf(u.id));
        for (String k : new String[] {"UserName", "DepartmentName", "CompanyName", "TypeName", "VersionNote"}) {
            f.put(k, str(q, k));
        }
        f.put("Note", note);
        f.put("Time", LocalDateTime.now().format(MINUTE));
        feedbacks.add(f);
        return ok("提交成功");
    }

    private JsonObject aboutList(JsonObject q, String base) {
        user(q);
        String type = str(q, "VersionType");
        JsonArray rows = new JsonArray();
        seed.versions.stream().filter(v -> v.versionType.equals(type))
                .sorted(Comparator.comparingInt((Version v) -> v.versionCode).reversed())
                .forEach(v -> {
                    JsonObject r = new JsonObject();
                    r.addProperty("Id", v.id);
                    r.addProperty("Version", v.version);
                    r.addProperty("VersionCode", String.valueOf(v.versionCode));
                    r.addProperty("VersionType", v.versionType);
                    r.addProperty("VersionPackage", v.versionPackage);
                    r.addProperty("VersionNote", Des.encrypt(v.note, Des.KEY_CONTENT));
                    r.addProperty("AddTime", v.addTime);
                    r.addProperty("VersionFileSize", v.file == null ? 0 : packages.get(v.file).length);
                    if (v.file != null) {
                        r.addProperty("APPFileUrl", base + "/Upload/App/" + v.file);
                        r.addProperty("VersionFileMd5", md5(packages.get(v.file)));
                    }
                    rows.add(r);
                });
        JsonObject o = new JsonObject();
        o.add("rows", rows);
        return ok(o);
    }

    private JsonObject userInfo(JsonObject q, String base) {
        User u = user(q);
        JsonObject o = new JsonObject();
        o.addProperty("Sex", nz(u.sex));
        o.addProperty("PhoneNumber", nz(u.phoneNumber));
        o.addProperty("Signature", Des.encrypt(nz(u.signature), Des.KEY_CONTENT));
        if (u.photo != null) o.addProperty("ImageUrl", photoUrl(u, base));
        else o.add("ImageUrl", JsonNull.INSTANCE);
        return ok(o);
    }

    private JsonObject userUpdate(JsonObject q) {
        User u = user(q);
        String sex = str(q, "Sex");
        if (!sex.equals("男") && !sex.equals("女")) throw new Fail("性别只能是男或女");
        String signature = u.signature;
        if (q.has("Signature")) {
            try {
                signature = Des.decrypt(str(q, "Signature"), Des.KEY_CONTENT);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new Fail("个性签名无法识别，请重新提交");
            }
        }
        byte[] photo = null;
        if (!str(q, "ImageUrl").isEmpty()) {
            try {
                photo = Base64.getMimeDecoder().decode(str(q, "ImageUrl"));
            } catch (IllegalArgumentException e) {
                photo = new byte[0];
            }
            if (photo.length < 3 || (photo[0] & 0xff) != 0xFF || (photo[1] & 0xff) != 0xD8) {
                throw new Fail("头像图片格式不正确");
            }
        }
        u.sex = sex;
        u.phoneNumber = str(q, "PhoneNumber").trim();
        u.signature = signature;
        if (photo != null) {
            u.photo = photo;
            u.photoVersion++;
        }
        return ok("个人信息更新成功");
    }

    private JsonObject editionCheck(JsonObject q, String base) {
        user(q);
        String pkg = str(q, "VersionPackage"), type = str(q, "VersionType");
        Version v = seed.versions.stream()
                .filter(x -> x.file != null && x.versionPackage.equals(pkg) && (type.isEmpty() || x.versionType.equals(type)))
                .max(Comparator.comparingInt(x -> x.versionCode)).orElse(null);
        if (v == null) return ok("");
        byte[] apk = packages.get(v.file);
        JsonObject o = new JsonObject();
        o.addProperty("MinVersionCode", v.minVersionCode);
        o.addProperty("NewVersionCode", v.versionCode);
        o.addProperty("NewVersion", v.version);
        o.addProperty("NewVersionFileMd5", md5(apk));
        o.addProperty("NewVersionFileSize", apk.length);
        o.addProperty("NewVersionPackage", v.versionPackage);
        o.addProperty("NewVersionNote", Des.encrypt(v.note, Des.KEY_UPGRADE));
        o.addProperty("NewAPPFileUrl", base + "/Upload/App/" + v.file);
        long millis = LocalDateTime.parse(v.addTime, MINUTE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        o.addProperty("NewAddTime", String.valueOf(millis));
        return ok(o);
    }

    // ===================== JHCW_Service.aspx =====================

    private JsonObject financeInfo(JsonObject q) {
        User u = user(q);
        List<SalaryItem> items = salaries.getOrDefault(
                u.id + ":" + num(q, "Year", 0) + ":" + num(q, "Month", 0), new ArrayList<>());
        JsonArray rows = new JsonArray();
        for (SalaryItem i : items) {
            JsonObject r = new JsonObject();
            r.addProperty("GongZiCount", i.amount);
            r.addProperty("Type", i.type);
            r.addProperty("TypeName", i.name);
            rows.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("rows", rows);
        return ok(o);
    }

    // ===================== Index_Service.aspx =====================

    private JsonObject homeTypes(JsonObject q) {
        user(q);
        return ok(typeNodes(seed.homeTypes));
    }

    private JsonArray typeNodes(List<HomeType> types) {
        JsonArray a = new JsonArray();
        types.stream().sorted(Comparator.comparingInt(t -> t.orderBy)).forEach(t -> {
            JsonObject o = new JsonObject();
            o.addProperty("TypeName", t.name);
            o.addProperty("Type", t.type);
            o.addProperty("DepartmentId", t.departmentId);
            o.addProperty("OrderBy", t.orderBy);
            o.add("Children", typeNodes(t.children));
            a.add(o);
        });
        return a;
    }

    private JsonObject homeCounts(JsonObject q) {
        User u = user(q);
        Set<Integer> newsDepts = new LinkedHashSet<>();
        collectNewsDepartments(seed.homeTypes, newsDepts);
        JsonArray a = new JsonArray();
        for (int d : newsDepts) {
            long unread = seed.news.stream().filter(n -> n.departmentId == d && !n.readBy.contains(u.id)).count();
            a.add(count(1, d, unread));
        }
        a.add(count(2, 0, visibleFiles(u).stream().filter(f -> !f.openedBy.contains(u.id)).count()));
        return ok(a);
    }

    private static void collectNewsDepartments(List<HomeType> types, Set<Integer> into) {
        for (HomeType t : types) {
            if (t.children.isEmpty() && t.type == 1) into.add(t.departmentId);
            collectNewsDepartments(t.children, into);
        }
    }

    private static JsonObject count(int type, int dept, long count) {
        JsonObject o = new JsonObject();
        o.addProperty("Type", type);
        o.addProperty("DepartmentId", dept);
        o.addProperty("Count", count);
        return o;
    }

    // ===================== BGS_Service.aspx: learning files =====================

    private List<FileDoc> visibleFiles(User u) {
        int company = companyOf(u);
        return seed.files.stream()
                .filter(f -> f.companyId == company && (f.departmentId == 0 || f.departmentId == u.departmentId))
                .sorted(Comparator.comparing((FileDoc f) -> f.createDate).thenComparingInt(f -> f.id).reversed())
                .collect(Collectors.toList());
    }

    private JsonObject fileList(JsonObject q) {
        User u = user(q);
        List<FileDoc> all = visibleFiles(u);
        JsonArray rows = new JsonArray();
        for (FileDoc f : page(all, q)) {
            JsonObject r = new JsonObject();
            r.addProperty("Id", f.id);
            r.addProperty("FileName", f.fileName);
            r.addProperty("FileType", f.fileType);
            r.addProperty("IsRecord", f.openedBy.contains(u.id) ? 1 : 0);
            rows.add(r);
        }
        return ok(pageOf(all.size(), rows));
    }

    private JsonObject fileInfo(JsonObject q) {
        User u = user(q);
        int id = num(q, "WJBasicId", 0);
        FileDoc f = visibleFiles(u).stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new Fail("文件不存在"));
        f.openedBy.add(u.id);
        JsonObject o = new JsonObject();
        o.addProperty("FileName", f.fileName);
        o.addProperty("FileContent", Des.encrypt(f.content, Des.KEY_CONTENT));
        o.addProperty("ContentKeys", nz(f.contentKeys));
        o.add("FileImageUrl", JsonNull.INSTANCE);
        o.addProperty("FileType", f.fileType);
        o.addProperty("FullName", f.author);
        o.addProperty("FileNo", nz(f.fileNo));
        o.addProperty("CreateDate", f.createDate);
        return ok(o);
    }

    // ===================== BGS_Service.aspx: meetings =====================

    private JsonObject meetingList(JsonObject q, boolean booked) {
        User u = user(q);
        int site = num(q, "SiteId", 0);
        int from = optionalDay(str(q, "MeetingBeginDate"), AM);
        int to = optionalDay(str(q, "MeetingEndDate"), PM);
        List<Meeting> all = seed.meetings.stream()
                .filter(m -> booked ? m.creatorId == u.id : m.memberIds.contains(u.id) && !REFUSED.equals(m.examineState))
                .filter(m -> (site <= 0 || m.roomId == site) && (from < 0 || m.to >= from) && (to < 0 || m.from <= to))
                .sorted(Comparator.comparingInt((Meeting m) -> m.from).thenComparingInt(m -> m.id).reversed())
                .collect(Collectors.toList());
        JsonArray rows = new JsonArray();
        for (Meeting m : page(all, q)) {
            JsonObject r = new JsonObject();
            r.addProperty("Id", m.id);
            r.addProperty("MeetingName", m.name);
            r.addProperty("MeetingHost", m.host);
            r.addProperty("MeetingBeginDate", render(m.from));
            r.addProperty("MeetingEndDate", render(m.to));
            r.addProperty("MeetingPlace", room(m).name);
            if (booked) r.addProperty("ExamineState", m.examineState);
            rows.add(r);
        }
        return ok(pageOf(all.size(), rows));
    }

    private JsonObject meetingInfo(JsonObject q) {
        user(q);
        Meeting m = meeting(num(q, "MeetingId", 0));
        JsonObject o = new JsonObject();
        o.addProperty("Id", m.id);
        o.addProperty("MeetingName", m.name);
        o.addProperty("MeetingHost", m.host);
        o.addProperty("MeetingBeginDate", render(m.from));
        o.addProperty("MeetingEndDate", render(m.to));
        o.addProperty("MeetingPlace", room(m).name);
        o.addProperty("MeetingUser", memberNames(m));
        o.addProperty("FullName", users.get(m.creatorId).fullName);
        o.addProperty("CreateDate", m.createDate);
        o.addProperty("SiteNote", Des.encrypt(room(m).note, Des.KEY_CONTENT));
        return ok(o);
    }

    private JsonObject myMeetingInfo(JsonObject q) {
        User u = user(q);
        Meeting m = meeting(num(q, "MeetingId", 0));
        if (m.creatorId != u.id) throw new Fail("只能查看您预定的会议");
        JsonObject o = new JsonObject();
        o.addProperty("Id", m.id);
        o.addProperty("MeetingName", m.name);
        o.addProperty("MeetingUser", memberNames(m));
        o.addProperty("FullName", u.fullName);
        o.addProperty("CreateDate", m.createDate);
        return ok(o);
    }

    private JsonObject meetingSites(JsonObject q) {
        User u = user(q);
        JsonArray a = new JsonArray();
        for (Room r : companyRooms(u)) {
            JsonArray children = new JsonArray();
            seed.meetings.stream().filter(m -> m.roomId == r.id && !REFUSED.equals(m.examineState))
                    .sorted(Comparator.comparingInt(m -> m.from)).forEach(m -> {
                        User booker = users.get(m.creatorId);
                        JsonObject c = new JsonObject();
                        c.addProperty("MeetingName", m.name);
                        c.addProperty("FullName", booker.fullName);
                        c.addProperty("UseBeginDate", render(m.from));
                        c.addProperty("UseEndDate", render(m.to));
                        c.addProperty("depName", departments.get(booker.departmentId).name);
                        children.add(c);
                    });
            JsonObject o = new JsonObject();
            o.addProperty("SiteName", r.name);
            o.addProperty("SiteNote", Des.encrypt(r.note, Des.KEY_CONTENT));
            o.add("Children", children);
            a.add(o);
        }
        return ok(a);
    }

    private JsonObject siteSelection(JsonObject q) {
        User u = user(q);
        int[] p = period(q);
        JsonArray a = new JsonArray();
        for (Room r : companyRooms(u)) {
            if (!isFree(r, p[0], p[1])) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Id", r.id);
            o.addProperty("SiteName", r.name);
            a.add(o);
        }
        return ok(a);
    }

    private JsonObject userTree(JsonObject q) {
        User u = user(q);
        int company = companyOf(u);
        JsonArray groups = new JsonArray();
        for (Department top : subDepartments(company, 0)) {
            JsonArray children = people(top.id);
            for (Department sub : subDepartments(company, top.id)) {
                JsonObject d = new JsonObject();
                d.addProperty("id", sub.id);
                d.addProperty("name", sub.name);
                d.addProperty("type", 1);
                d.add("children", people(sub.id));
                children.add(d);
            }
            JsonObject g = new JsonObject();
            g.addProperty("name", top.name);
            g.add("children", children);
            groups.add(g);
        }
        return ok(groups);
    }

    private JsonObject schedule(JsonObject q) {
        User u = user(q);
        JsonElement e = q.get("ScheduledModel");
        if (e == null || !e.isJsonObject()) throw new Fail("预定信息不完整");
        JsonObject s = e.getAsJsonObject();
        String name = str(s, "MeetingName").trim();
        if (name.isEmpty()) throw new Fail("请输入会议名称");
        int[] p = period(s);
        int siteId = num(s, "SiteId", 0);
        if (siteId <= 0) throw new Fail("请选择会议室");
        Room room = companyRooms(u).stream().filter(r -> r.id == siteId).findFirst()
                .orElseThrow(() -> new Fail("会议室不存在"));
        if (!isFree(room, p[0], p[1])) throw new Fail("会议室在该时间段已被占用");
        Set<Integer> members = new LinkedHashSet<>();
        for (String part : str(s, "MeetingUser").split("[,，\\s]+")) {
            if (part.isEmpty()) continue;
            User m;
            try {
                m = users.get(Integer.parseInt(part));
            } catch (NumberFormatException x) {
                m = null;
            }
            if (m == null || companyOf(m) != companyOf(u)) throw new Fail("参会人员不存在");
            members.add(m.id);
        }
        if (members.isEmpty()) throw new Fail("请选择参会人员");
        Meeting m = new Meeting();
        m.id = nextMeetingId++;
        m.name = name;
        m.host = str(s, "MeetingHost").trim();
        m.roomId = room.id;
        m.creatorId = u.id;
        m.memberIds.addAll(members);
        m.from = p[0];
        m.to = p[1];
        m.begin = render(p[0]);
        m.end = render(p[1]);
        m.examineState = "1";
        m.createDate = LocalDateTime.now().format(MINUTE);
        seed.meetings.add(m);
        return ok("会议预定成功，请等待审核");
    }

    /** Begin and end slots of the period in a request; a Fail for each broken rule. */
    private static int[] period(JsonObject o) {
        String bd = str(o, "MeetingBeginDate").trim(), st = str(o, "StartType").trim();
        String ed = str(o, "MeetingEndDate").trim(), et = str(o, "EndType").trim();
        if (bd.isEmpty() || st.isEmpty() || ed.isEmpty() || et.isEmpty()) throw new Fail("请选择会议时间");
        int from = slot(bd, st), to = slot(ed, et);
        if (from < 0 || to < 0) throw new Fail("会议时间格式不正确");
        if (to < from) throw new Fail("结束时间不能早于开始时间");
        return new int[] {from, to};
    }

    private boolean isFree(Room r, int from, int to) {
        return seed.meetings.stream().noneMatch(m ->
                m.roomId == r.id && !REFUSED.equals(m.examineState) && m.from <= to && from <= m.to);
    }

    private List<Room> companyRooms(User u) {
        int company = companyOf(u);
        return seed.rooms.stream().filter(r -> r.companyId == company).collect(Collectors.toList());
    }

    private List<Department> subDepartments(int company, int parent) {
        return seed.departments.stream().filter(d -> d.companyId == company && d.parentId == parent)
                .collect(Collectors.toList());
    }

    private JsonArray people(int department) {
        JsonArray a = new JsonArray();
        for (User p : users.values()) {
            if (p.departmentId != department) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.fullName);
            o.addProperty("type", 2);
            a.add(o);
        }
        return a;
    }

    private Meeting meeting(int id) {
        return seed.meetings.stream().filter(m -> m.id == id).findFirst().orElseThrow(() -> new Fail("会议不存在"));
    }

    private Room room(Meeting m) {
        return seed.rooms.stream().filter(r -> r.id == m.roomId).findFirst().get();
    }

    private String memberNames(Meeting m) {
        return m.memberIds.stream().map(id -> users.get(id).fullName).collect(Collectors.joining("，"));
    }

    // ---- half-day slots: day * 2 (+1 for the afternoon) ----

    /** "2026-1-5 上午" (one or more spaces); -1 when it is not such a time. */
    static int slot(String time) {
        String[] parts = time.trim().split("\\s+");
        return parts.length == 2 ? slot(parts[0], parts[1]) : -1;
    }

    /** Date "yyyy-M-d" (padded or not) and half day 上午/下午; -1 when invalid. */
    static int slot(String date, String half) {
        long day = day(date);
        int h = AM.equals(half.trim()) ? 0 : PM.equals(half.trim()) ? 1 : -1;
        return day < 0 || h < 0 ? -1 : (int) (day * 2 + h);
    }

    private static long day(String date) {
        String[] p = date.trim().split("-");
        try {
            return p.length == 3 ? LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2])).toEpochDay() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A filter bound of the meeting lists: -1 when absent; a Fail when unreadable. */
    private static int optionalDay(String date, String half) {
        if (date.trim().isEmpty()) return -1;
        int s = slot(date, half);
        if (s < 0) throw new Fail("日期格式不正确");
        return s;
    }

    static String render(int slot) {
        return LocalDate.ofEpochDay(slot / 2).format(DAY) + " " + (slot % 2 == 0 ? AM : PM);
    }

    // ===================== GET resources =====================

    synchronized byte[] photo(int userId) {
        User u = users.get(userId);
        return u == null ? null : u.photo;
    }

    synchronized byte[] packageFile(String name) {
        return packages.get(name);
    }

    /** Training page HTML for a lower-case path, or null (answered 404). */
    synchronized String trainingPage(String path, Map<String, String> query) {
        User u = users.get(parseInt(query.get("userid")));
        if (u == null) return null;
        List<Training> mine = seed.trainings.stream().filter(t -> t.userIds.contains(u.id)).collect(Collectors.toList());
        switch (path) {
            case "/receptionshow/filelist.aspx":
            case "/receptionshow/filelisthome.aspx":
                return listPage("培训文件", u, mine.stream().filter(t -> "file".equals(t.kind)).collect(Collectors.toList()));
            case "/receptionshow/videoorfileitem_list.aspx":
            case "/receptionshow/videoorfileitemlisthome.aspx":
                return listPage("培训视频", u, mine.stream().filter(t -> "video".equals(t.kind)).collect(Collectors.toList()));
            case "/receptionshow/itemhavedone_list.aspx":
                return listPage("已完成培训", u, mine.stream().filter(t -> t.doneBy.contains(u.id)).collect(Collectors.toList()));
            case "/receptionshow/iteminfo.aspx":
                int id = parseInt(query.get("id"));
                Training t = mine.stream().filter(x -> x.id == id).findFirst().orElse(null);
                if (t == null) return null;
                return html(t.title, "<h3>" + esc(t.title) + "</h3><p>" + ("video".equals(t.kind) ? "培训视频" : "培训文件")
                        + " · " + (t.doneBy.contains(u.id) ? "已完成" : "未完成") + "</p><div>"
                        + esc(t.text).replace("\n", "<br>") + "</div>");
            default:
                return null;
        }
    }

    private static String listPage(String title, User u, List<Training> items) {
        StringBuilder b = new StringBuilder("<h3>").append(title).append("</h3>");
        if (items.isEmpty()) b.append("<p>暂无内容</p>");
        else b.append("<ul>");
        for (Training t : items) {
            b.append("<li><a href=\"/ReceptionShow/ItemInfo.aspx?Id=").append(t.id).append("&amp;UserId=").append(u.id)
                    .append("\">").append(esc(t.title)).append("</a> ")
                    .append(t.doneBy.contains(u.id) ? "（已完成）" : "（未完成）").append("</li>");
        }
        if (!items.isEmpty()) b.append("</ul>");
        return html(title, b.toString());
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ===================== read accessors for tests =====================

    synchronized User userByName(String loginName) {
        return byLoginName(loginName);
    }

    synchronized Map<Integer, Map<String, String>> pushBindings() {
        Map<Integer, Map<String, String>> copy = new LinkedHashMap<>();
        pushBindings.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    synchronized List<Map<String, String>> feedbacks() {
        return feedbacks.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    synchronized Map<String, String> outbox() {
        return new LinkedHashMap<>(outbox);
    }

    synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    synchronized String companyName(User u) {
        return companies.get(companyOf(u)).name;
    }

    synchronized String departmentName(User u) {
        return departments.get(u.departmentId).name;
    }

    // ===================== helpers =====================

    private User user(JsonObject q) {
        User u = users.get(num(q, "LoginId", 0));
        if (u == null) throw new Fail("用户不存在，请重新登录");
        return u;
    }

    private User byLoginName(String name) {
        return users.values().stream().filter(u -> u.loginName.equals(name)).findFirst().orElse(null);
    }

    private int companyOf(User u) {
        return departments.get(u.departmentId).companyId;
    }

    static String photoUrl(User u, String base) {
        return base + "/Upload/Photo/" + u.id + ".jpg?v=" + u.photoVersion;
    }

    private static <T> List<T> page(List<T> all, JsonObject q) {
        int size = num(q, "PageSize", 10), index = num(q, "PageIndex", 1);
        if (size <= 0) size = 10;
        if (index < 1) index = 1;
        long from = (long) (index - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static JsonObject pageOf(int total, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("totalCount", total);
        o.add("rows", rows);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static int num(JsonObject o, String key, int def) {
        String s = str(o, key).trim();
        try {
            return s.isEmpty() ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String sixDigits() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        String local = email.substring(0, at);
        return local.substring(0, local.length() <= 2 ? 1 : 2) + "****" + email.substring(at);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
