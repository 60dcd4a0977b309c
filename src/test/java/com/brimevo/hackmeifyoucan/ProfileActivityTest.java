/*
 * Drives ProfileActivity under Robolectric against the game backend, giving each test fresh
 * players and checking both the views and what the server then stores. A test logs in, reaches the
 * profile through the main screen's menu, acts on a view and then checks the result. Many of those
 * results come back over the network after a delay, so most checks poll with waitUntil instead of
 * asserting at once. The server-side checks read the stored picture name by posting to the backend
 * as the player.
 */
package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {

    /** Logs in, opens the profile from the main screen's menu and waits until the page shows. */
    static ProfileActivity openProfile(Player player) throws Exception {
        StartActivity start = startAs(player);
        assertTrue(shadowOf(start).clickMenuItem(R.id.action_profile));
        // The menu click only queues an intent, so the profile activity is built here from that
        // same intent.
        Intent profile = nextStarted();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the page is checked.
        ProfileActivity activity = (ProfileActivity) Robolectric.buildActivity(activityClass(profile), profile).setup().get();
        // Polls until the outer layout is visible, so callers never act on the page before it is
        // shown.
        waitUntil(() -> shown(activity.outerLinearLayout));
        return activity;
    }

    /**
     * Posts fid=12 as the given player and takes response.class.imageone from the JSON reply. This
     * gives the stored picture name whatever the page shows; callers compare it with
     * pimagedefault.png or with an earlier value.
     */
    static String profile(Player player) throws Exception {
        return new JSONObject(player.post("https://www.app-backend.example/start.php", "fid=12"))
                .getJSONObject("response").getJSONObject("class").getString("imageone");
    }

    static boolean showsPlaceholder(ProfileActivity activity) {
        // Tells the placeholder apart by the resource its drawable was created from: true only
        // while the ImageView still holds R.mipmap.ic_launcher_round, false once a drawable from
        // any other source is set.
        return shadowOf(((ImageView) activity.findViewById(R.id.pAProfileImageView)).getDrawable()).getCreatedFromResId() == R.mipmap.ic_launcher_round;
    }

    static String toastAfter(Runnable action) throws Exception {
        // Clears earlier toasts first, so the wait below stops only on a toast this action shows,
        // not on one left over from a previous step.
        ShadowToast.reset();
        action.run();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A media store holding one picture, as the picker's content: Uri points to it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider, which builds its
         * own instance.
         */
        static String path;

        public boolean onCreate() { return true; }

        /**
         * Ignores the Uri, projection, selection and order. Every query yields a new one-row
         * cursor whose only column, MediaStore.Images.Media.DATA, holds path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Every Uri is reported as a PNG.
         */
        public String getType(Uri uri) { return "image/png"; }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void profileShowsNameTextAndPicture() throws Exception {
        Player player = new Player();
        // Sets the action text to hello directly on the server (fid=13, opt=2) before the page
        // opens, so the page must show what the server returns.
        player.post("https://www.app-backend.example/start.php", "fid=13&opt=2&texts=hello");
        ProfileActivity activity = openProfile(player);
        assertEquals(player.name, text(activity, R.id.pANametextView));
        assertEquals("hello", text(activity, R.id.pAActextTextView));
        // A new player has not picked a picture, and the page must show the launcher icon for
        // that.
        assertTrue(showsPlaceholder(activity));
        assertFalse(shown(activity.loadingPanel));
    }

    @Test
    public void nameAndTextAreChangedThroughTheirEditors() throws Exception {
        Player player = new Player(), other = new Player();
        ProfileActivity activity = openProfile(player);
        // The opener toggles the name editor: the first click shows it, the second hides it, and
        // the third reopens it for the checks below.
        activity.findViewById(R.id.pANameEditTextOpener).performClick();
        assertTrue(shown(activity.nameEditRelativeLayout));
        activity.findViewById(R.id.pANameEditTextOpener).performClick();
        assertFalse(shown(activity.nameEditRelativeLayout));
        activity.findViewById(R.id.pANameEditTextOpener).performClick();

        // Each pair is an input and the name of the string resource whose text the toast must
        // show. A space gives ctoastusernamenotvalid, 21 letters give ctoastminmax, and the other
        // player's existing name gives ctoastusernamealreadyexists.
        String[][] refused = {{"bad name", "ctoastusernamenotvalid"}, {"abcdefghijklmnopqrstu", "ctoastminmax"}, {other.name, "ctoastusernamealreadyexists"}};
        for (String[] c : refused) {
            type(activity, R.id.pANameEditText, c[0]);
            // The id is looked up by name at run time. A missing resource gives id 0, and then
            // getString throws.
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(activity.getString(id), toastAfter(() -> activity.nameSaveButton.performClick()));
        }
        // A one-letter name must be turned down without leaving the loading panel up. Its toast
        // text is not checked.
        type(activity, R.id.pANameEditText, "x");
        activity.nameSaveButton.performClick();
        assertFalse(shown(activity.loadingPanel));

        // Built from the player's own name, so it differs from the current one.
        String newName = "n" + player.name;
        type(activity, R.id.pANameEditText, newName);
        activity.nameSaveButton.performClick();
        // The name view changes only once the save has gone through, hence the wait; after that
        // the editor must have closed.
        waitUntil(() -> text(activity, R.id.pANametextView).equals(newName));
        assertFalse(shown(activity.nameEditRelativeLayout));

        // The action-text editor follows the same open, type and save flow. Its text may contain a
        // space, which the name editor refuses.
        activity.findViewById(R.id.pAActextEditTextOpener).performClick();
        assertTrue(shown(activity.actextEditRelativeLayout));
        type(activity, R.id.pAActextEditText, "hack me");
        activity.actextSaveButton.performClick();
        waitUntil(() -> text(activity, R.id.pAActextTextView).equals("hack me"));
        assertFalse(shown(activity.actextEditRelativeLayout));
    }

    @Test
    public void aPickedPictureIsUploadedAndTheDefaultOneSetAgain() throws Exception {
        Player player = new Player();
        ProfileActivity activity = openProfile(player);
        // While READ_EXTERNAL_STORAGE is not granted, the choose button must ask for it rather
        // than open a picker. Robolectric records the request both as the last requested
        // permission and as a started activity with the REQUEST_PERMISSIONS action.
        activity.chooseButton.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.chooseButton.performClick();
        // The picker intent is kept so that each of the three results below can be delivered
        // against it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // Writes a real 40 by 20 PNG to a temp file, so there is a picture to decode and upload.
        File picture = File.createTempFile("picked", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // First case, a file: Uri. Once the placeholder is gone, the stored name must differ from
        // the default.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> !showsPlaceholder(activity));
        String stored = profile(player);
        assertNotEquals("pimagedefault.png", stored);
        // The file is 40 wide and 20 high, but the displayed bitmap must be 20 wide, so what is
        // shown is not the picture exactly as written.
        assertEquals(20, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap().getWidth());

        // Second case, a content: Uri under the media authority. The provider registered here
        // answers it with the temp file's path, and the stored name must change again, which shows
        // a second upload took place.
        MediaStoreProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitUntil(() -> !profile(player).equals(stored));
        String fromMedia = profile(player);
        // Third case, a documents Uri whose id image%3A7 is the URL-encoded form of image:7. Only
        // a third change of the stored name is checked.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        waitUntil(() -> !profile(player).equals(fromMedia));

        activity.setDefaultImageButton.performClick();
        // Both the placeholder and the stored pimagedefault.png are awaited in one condition,
        // since either may come later than the other.
        waitUntil(() -> showsPlaceholder(activity) && profile(player).equals("pimagedefault.png"));
    }

    @Test
    public void deletingTheAccountNeedsTheRightPassword() throws Exception {
        Player player = new Player();
        ProfileActivity activity = openProfile(player);
        // Clearing the record here makes assertNoCleartext below cover only the deletion steps.
        cleartext.clear();
        activity.deleteAccountOpenerTexView.performClick();
        // The first dialog only confirms the choice; its yes button opens a second dialog that
        // asks for the password.
        ShadowDialog.getLatestDialog().findViewById(R.id.cDialogDeleteAccountBtnYes).performClick();
        final Dialog passwordDialog = ShadowDialog.getLatestDialog();
        passwordDialog.findViewById(R.id.cDialogDeleteAccountDoBtnYes).performClick();
        // With no password typed, confirming must leave the dialog open.
        assertTrue(passwordDialog.isShowing());

        ((EditText) passwordDialog.findViewById(R.id.cDialogDeleteAccountDoTitleEditText)).setText("wrong password");
        assertEquals(activity.getString(R.string.ctoastincorrectpassword),
                toastAfter(() -> passwordDialog.findViewById(R.id.cDialogDeleteAccountDoBtnYes).performClick()));

        // The flow starts again from the opener, so the correct password goes into a new dialog.
        activity.deleteAccountOpenerTexView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cDialogDeleteAccountBtnYes).performClick();
        final Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.cDialogDeleteAccountDoTitleEditText)).setText(player.password);
        assertEquals(activity.getString(R.string.ctoastaccounthasbeendeleted),
                toastAfter(() -> again.findViewById(R.id.cDialogDeleteAccountDoBtnYes).performClick()));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNoCleartext();

        // Logging in again with the deleted account's email and password must give the c1213
        // message. This shows the account is gone on the server and not only on the device.
        LoginActivity login = launch();
        type(login, R.id.loginEditEmail, player.email);
        type(login, R.id.loginEditPassword, player.password);
        login.findViewById(R.id.loginLoginButton).performClick();
        assertEquals(login.getString(R.string.c1213), awaitText(login, R.id.loginStatusTextView));
    }
}
