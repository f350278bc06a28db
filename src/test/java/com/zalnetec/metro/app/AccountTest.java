package com.zalnetec.metro.app;

import static com.zalnetec.metro.AppDriver.next;
import static com.zalnetec.metro.AppDriver.popup;
import static com.zalnetec.metro.AppDriver.tapText;
import static com.zalnetec.metro.AppDriver.type;
import static com.zalnetec.metro.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnetec.metro.AppTestBase;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /** Opens this item of Home's settings popup (the title bar's right image). */
    private <T extends Activity> T openSetting(int item) {
        HomeActivity home = home();
        // The right image of the title bar opens the settings popup, and the item is tapped inside
        // that popup's content view.
        home.findViewById(R.id.trightImage).performClick();
        popup().getContentView().findViewById(item).performClick();
        return next();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Answers the activity the screen started for a result, as Android would. */
    private static Intent answer(Activity screen, Intent result) {
        // Takes the screen's oldest unanswered start-for-result, failing when there is none.
        // receiveResult then delivers RESULT_OK with the given data to the screen. The request is
        // returned so the caller can check its action or data.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    @Test
    public void personalInfoShowsEditsAndStoresWithAPhoto() throws Exception {
        session("zhangwei", "123456");
        PersonalInfoActivity info = openSetting(R.id.personal_info);
        EditText phone = info.findViewById(R.id.phone);
        waitUntil(() -> phone.getText().length() > 0);
        assertEquals("13800000003", phone.getText().toString());
        assertEquals("安全第一，服务至上", text(info, R.id.signature));
        assertEquals(0, ((Spinner) info.findViewById(R.id.sex)).getSelectedItemPosition());
        assertEquals("姓名：张伟", text(info, R.id.name));
        assertEquals("公司：第一运营公司", text(info, R.id.company));
        assertEquals("部门：调度科", text(info, R.id.department));
        assertEquals("岗位：行车调度员", text(info, R.id.postname));
        assertEquals("邮箱：zhangwei@example.com", text(info, R.id.mail));

        ((Spinner) info.findViewById(R.id.sex)).setSelection(1);
        type(info, R.id.phone, "13911112222");
        type(info, R.id.signature, "准点安全");
        info.findViewById(R.id.image_item).performClick();
        // line3 of the photo popup starts a pick from the gallery, as the ACTION_PICK check on the
        // first answer shows.
        popup().getContentView().findViewById(R.id.line3).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertEquals(Intent.ACTION_PICK, answer(info, new Intent().setData(picked)).getAction());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // After the pick, the screen starts a crop whose data is the picked address. Answering it
        // with a 200 by 200 blue bitmap in "data" gives the screen its cropped photo.
        Intent crop = answer(info, new Intent().putExtra("data", cropped));
        assertEquals(picked, crop.getData());
        info.findViewById(R.id.submit).performClick();
        waitUntil(info::isFinishing);
        assertEquals("个人信息更新成功", ShadowToast.getTextOfLatestToast());

        Map<String, String> stored = server.getProfile("zhangwei");
        assertEquals("女", stored.get("Sex"));
        assertEquals("13911112222", stored.get("PhoneNumber"));
        assertEquals("准点安全", stored.get("Signature"));
        byte[] photo = server.getPhoto("zhangwei");
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(photo));
        // The stored JPEG is 96 pixels wide, so the screen shrinks the 200 pixel crop before it
        // uploads.
        assertEquals(96, jpeg.getWidth());
        int rgb = jpeg.getRGB(40, 40);
        // JPEG compression shifts colours a little, so the pixel only needs blue above 240 and red
        // below 16. The failure message is the pixel in hex.
        assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 240 && (rgb >> 16 & 0xff) < 16);

        PersonalInfoActivity again = openSetting(R.id.personal_info);
        EditText phone2 = again.findViewById(R.id.phone);
        waitUntil(() -> phone2.getText().length() > 0);
        assertEquals("13911112222", phone2.getText().toString());
        assertEquals("准点安全", text(again, R.id.signature));
        assertEquals(1, ((Spinner) again.findViewById(R.id.sex)).getSelectedItemPosition());
        ImageView photoShown = again.findViewById(R.id.image);
        // The second visit loads the stored photo; the test waits until the image view holds a
        // bitmap as wide as the uploaded JPEG.
        waitUntil(() -> photoShown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photoShown.getDrawable()).getBitmap().getWidth() == jpeg.getWidth());
        ((Spinner) again.findViewById(R.id.sex)).setSelection(0);
        again.findViewById(R.id.submit).performClick();
        waitUntil(again::isFinishing);
        assertEquals("男", server.getProfile("zhangwei").get("Sex"));
    }

    /** The phone's media store, to which Android hands a camera's output file; it gives back the file's own address. */
    public static class MediaStand extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every call with the file address of the path in arg, under EXTRA_STREAM. The
         * other provider methods return null or 0.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aCameraPhotoIsTakenOnTheCardAndThenCropped() throws Exception {
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        session("lina", "lina2024");
        PersonalInfoActivity info = openSetting(R.id.personal_info);
        info.findViewById(R.id.image_item).performClick();
        // line2 of the photo popup starts the camera with an output address.
        popup().getContentView().findViewById(R.id.line2).performClick();
        Intent camera = shadowOf(info).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo into the app's temp folder on shared storage
        assertTrue(output.getPath(), output.getPath().startsWith(MetroApplication.TEMP_PATH + "/"));
        // The camera is answered with an empty intent. The crop that follows must read the same
        // output file, so its data equals the camera's EXTRA_OUTPUT.
        assertEquals(output, answer(info, new Intent()).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(output, shadowOf(info).getNextStartedActivityForResult().intent.getData());
    }

    private boolean logsIn(String name, String password) throws Exception {
        return session(name, password) != null;
    }

    /** The message of the error dialog that the screen shows (not its loading dialog), closed. */
    private static String errorShown() {
        // A loading dialog can also show, so the wait requires a showing alert that has a
        // non-empty message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the dialog keeps a later errorShown from matching this one again, since the
        // wait needs a showing dialog.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void changePasswordNeedsAllFieldsAndMatchingNewOnesAndTheRightOldOne() throws Exception {
        session("zhangwei", "123456");
        ChangePassActivity screen = openSetting(R.id.changepass);
        View change = screen.findViewById(R.id.change);
        type(screen, R.id.oldpass, "000000");
        type(screen, R.id.pass1, "abc123");
        // Change stays disabled until all three fields have text: with the second new password
        // still empty it is off.
        assertFalse(change.isEnabled());
        type(screen, R.id.pass2, "abc124");
        assertTrue(change.isEnabled());
        change.performClick();
        assertEquals("新密码输入不一致", ShadowToast.getTextOfLatestToast());
        // Mismatched new passwords give only a toast; no dialog of any kind was created.
        assertNull(ShadowDialog.getLatestDialog());

        type(screen, R.id.pass2, "abc123");
        change.performClick();
        assertEquals("原密码错误", errorShown());

        type(screen, R.id.oldpass, "123456");
        change.performClick();
        waitUntil(screen::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(logsIn("zhangwei", "abc123"));
        assertFalse(logsIn("zhangwei", "123456"));
    }

    @Test
    public void bindMailSendsACodeAndBindsWithTheRightOneOnly() throws Exception {
        session("wangqiang", "wq888888");
        BindmailActivity screen = openSetting(R.id.bind_mail);
        View getCode = screen.findViewById(R.id.get_sms_code);
        View bind = screen.findViewById(R.id.bind);
        // Getting a code is disabled until a mail address is typed.
        assertFalse(getCode.isEnabled());
        type(screen, R.id.mail, "wq@example.com");
        getCode.performClick();
        waitUntil(() -> "获取成功，请检查邮箱。".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.getLastMail("wq@example.com");
        assertNotNull(code);

        // Always types a code that differs from the mailed one: "000000", or "111111" when the
        // real code is "000000".
        type(screen, R.id.input_sms_code, code.equals("000000") ? "111111" : "000000");
        bind.performClick();
        assertEquals("验证码错误", errorShown());
        // A wrong code stores no mail for the user.
        assertNull(server.getEmail("wangqiang"));

        type(screen, R.id.input_sms_code, code);
        bind.performClick();
        waitUntil(screen::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // A new session is needed to read the profile again and see the bound mail.
        session("wangqiang", "wq888888");
        PersonalInfoActivity info = openSetting(R.id.personal_info);
        assertEquals("邮箱：wq@example.com", text(info, R.id.mail));
    }

    @Test
    public void feedbackReachesTheServerWithTheSendersDetails() throws Exception {
        session("lina", "lina2024");
        FeedbackActivity screen = openSetting(R.id.feedback);
        View submit = screen.findViewById(R.id.submit);
        // Submit stays disabled while the message is empty.
        assertFalse(submit.isEnabled());
        type(screen, R.id.message, "会议室预定希望能按周查看");
        submit.performClick();
        waitUntil(screen::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> kept = server.getFeedbacks().get(0);
        assertEquals("会议室预定希望能按周查看", kept.get("Note"));
        assertEquals("李娜", kept.get("UserName"));
        assertEquals("文秘科", kept.get("DepartmentName"));
        assertEquals("第一运营公司", kept.get("CompanyName"));
        assertEquals("1.0", kept.get("VersionNote"));
    }

    @Test
    public void aboutListsTheVersionsAndOpensOneNoteAtATime() throws Exception {
        session("zhangwei", "123456");
        AboutActivity screen = openSetting(R.id.about);
        ExpandableListView list = screen.findViewById(R.id.expandlist);
        // Both versions start collapsed, so the list has exactly two rows.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("版本v1.1", text(list.getChildAt(0), R.id.version));
        assertEquals("上传时间:2026-12-10 15:30", text(list.getChildAt(0), R.id.time));
        assertEquals("版本v1.0", text(list.getChildAt(1), R.id.version));

        assertTrue(tapText(list, "版本v1.1"));
        // Expanding a version adds one row for its note, making three.
        waitUntil(() -> list.getChildCount() == 3);
        assertTrue(text(list, R.id.note).startsWith("1.1 版本更新内容：\n1. "));
        assertTrue(tapText(list, "版本v1.0"));
        // Opening the second version collapses the first, so there are still three rows: one note
        // shows at a time.
        waitUntil(() -> list.isGroupExpanded(1) && list.getChildCount() == 3);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(text(list, R.id.note).startsWith("首个版本"));
    }
}
