/*
 * Drives the avatar and large-photo screens from My info, on an app started by
 * CustomHomeTest.start(null), using its gallery, open, idle and waitFor helpers and the ApiServer
 * stub. An avatar job runs from the member editor to an album or camera intent, then to
 * PhotoPreviewActivity. The preview's result is handed back to the editor, which uploads the
 * picture to the stub. The tests pass each activity result to its receiver by hand with
 * receiveResult. Pictures come from gallery.add with a size and an EXIF orientation, so the
 * rotation shows in the width and height of the decoded bitmaps.
 */
package com.jalroria.music;

import static com.jalroria.music.CustomHomeTest.app;
import static com.jalroria.music.CustomHomeTest.gallery;
import static com.jalroria.music.CustomHomeTest.idle;
import static com.jalroria.music.CustomHomeTest.main;
import static com.jalroria.music.CustomHomeTest.open;
import static com.jalroria.music.CustomHomeTest.post;
import static com.jalroria.music.CustomHomeTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.Member;
import com.jalroria.music.images.Util;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.ui.EditMemberInfoActivity;
import com.jalroria.music.ui.PhotoPreviewActivity;
import com.jalroria.music.ui.ShowPhotoActivity;
import com.jalroria.music.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The avatar and the photo shown large, from My info with a logged-in member; rotation from EXIF. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

	@Before
	public void setUp() throws Exception {
		CustomHomeTest.start(null);
	}

	private static Bitmap shown(View view) {
		// The view must be an ImageView showing a BitmapDrawable, or the casts throw
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/** From My info: the member editor, its avatar tapped and a choice made (0 album, 1 camera). */
	private static EditMemberInfoActivity chooseAvatar(int choice) {
		main.findViewById(R.id.rluserinfo).performClick();
		EditMemberInfoActivity edit = open(EditMemberInfoActivity.class);
		edit.findViewById(R.id.edit_head).performClick();
		// The latest dialog is the source chooser the head tap just opened.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
		return edit;
	}

	/** The preview of the picture at path is confirmed: the editor uploads it for the member. */
	private static void confirmAndUpload(EditMemberInfoActivity edit, String path) throws Exception {
		// Peeked rather than taken, so the started intent stays queued.
		Intent toPreview = shadowOf(app).peekNextStartedActivity();
		assertEquals(path, toPreview.getStringExtra("com.jalroria.music.photopath"));
		PhotoPreviewActivity preview = open(PhotoPreviewActivity.class);
		preview.findViewById(R.id.pre_confirm).performClick();
		idle(0);
		assertTrue(preview.isFinishing());
		// The preview's own result code and data are handed to the editor as its activity result.
		shadowOf(edit).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		String id = MusicApplication.memberID;
		// waitFor polls until the stub records a Photo for the member, which shows the upload
		// completed.
		waitFor(() -> ApiServer.member(id).get("Photo") != null);
		assertEquals(id, ApiServer.lastRequest("/Member/UploadPhoto").params.get("ID"));
	}

	@Test
	public void avatarFromAlbumIsPreviewedTurnedUprightAndUploaded() throws Exception {
		// The picture is stored 400x200 with a 90-degree EXIF tag, so it is taller than wide once
		// upright.
		File photo = gallery.add("DCIM/Camera", "me.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
		EditMemberInfoActivity edit = chooseAvatar(0);
		Intent album = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The album answers with the picture store's URI, and the editor must resolve it back to
		// the file path it sends to the preview.
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(gallery.uriOf(photo)));
		confirmAndUpload(edit, photo.getPath());
		Bitmap avatar = shown(edit.findViewById(R.id.edit_head));
		// The avatar is now turned upright: taller than wide.
		assertTrue(avatar.getHeight() > avatar.getWidth());
	}

	@Test
	public void avatarFromCameraIsPreviewedAndUploaded() throws Exception {
		EditMemberInfoActivity edit = chooseAvatar(1);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the system hands the camera the picture store's row for the app's file; the camera fills that file
		Cursor row = app.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		// The DATA column holds the path of the file the camera was asked to fill.
		File shot = new File(row.getString(0));
		Files.copy(gallery.add("DCIM", "shot.jpg", 400, 200, 0).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The camera returns no data intent, so the editor must use the file it chose itself.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		confirmAndUpload(edit, shot.getPath());
	}

	private static String savedPhoto() {
		try {
			// Any exception, such as no saved member, gives null, so waitFor keeps polling.
			return MusicApplication.dbUtils.findFirst(Member.class).getPhoto();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void photoTapShowsTheCurrentPhotoLarge() throws Exception {
		// the avatar changes (as an upload does): My info refreshes on the app's broadcast
		AjaxParams params = new AjaxParams();
		params.put("ID", MusicApplication.memberID);
		params.put("Photo", gallery.add("DCIM", "new.jpg", 300, 300, 0));
		// Posts straight to the stub, as an upload would, so the server holds a new Photo URL.
		post(Constant.UPDATE_MEMBERPHOTO, params);
		String url = (String) ApiServer.member(MusicApplication.memberID).get("Photo");
		// After this broadcast, waitFor stops only once the member saved in dbUtils carries the
		// new URL.
		app.sendBroadcast(new Intent("com.jalroria.music.broadcast").putExtra("com.jalroria.music.setmemberstatus", true));
		waitFor(() -> url.equals(savedPhoto()));

		main.findViewById(R.id.img_user_photo).performClick();
		Intent large = shadowOf(app).peekNextStartedActivity();
		assertEquals(url, large.getStringExtra("com.jalroria.music.photopath"));
		final ShowPhotoActivity show = open(ShowPhotoActivity.class);
		// Done once the picture is set and the loading indicator is gone.
		waitFor(() -> ((ImageView) show.findViewById(R.id.member_photo)).getDrawable() != null
				&& show.findViewById(R.id.image_loader_progress).getVisibility() == View.GONE);
	}

	@Test
	public void rotationFollowsExifAndThePreviewHandsItBackWithACopy() throws Exception {
		Util util = new Util(app);
		int[][] cases = { { ExifInterface.ORIENTATION_ROTATE_90, 90 }, { ExifInterface.ORIENTATION_ROTATE_180, 180 },
				{ ExifInterface.ORIENTATION_ROTATE_270, 270 } };
		for (int[] c : cases) {
			// Each orientation tag reads back as its angle in degrees.
			assertEquals(c[1], util.readPictureDegree(gallery.add("r", c[0] + ".jpg", 40, 20, c[0]).getPath()));
		}
		assertEquals(0, util.readPictureDegree(gallery.add("r", "plain.jpg", 40, 20, 0).getPath()));
		// A picture without rotation and a path with no file both give 0.
		assertEquals(0, util.readPictureDegree("/no/such.jpg"));

		File side = gallery.add("DCIM", "side.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_270);
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
				new Intent(app, PhotoPreviewActivity.class).putExtra("com.jalroria.music.photopath", side.getPath()))
				.setup().get();
		Bitmap upright = shown(preview.findViewById(R.id.pre_photo));
		// A 400x200 picture turned by 270 degrees is shown 200 wide and 400 high.
		assertEquals(200, upright.getWidth());
		assertEquals(400, upright.getHeight());
		preview.findViewById(R.id.pre_confirm).performClick();
		idle(0);
		Intent answer = shadowOf(preview).getResultIntent();
		assertTrue(answer.getBooleanExtra("com.jalroria.music.affirm", false));
		assertEquals(270, answer.getIntExtra("rotation", 0));
		String copy = answer.getStringExtra("com.jalroria.music.issuebitmapurl");
		// The result names a copy, not the original, and the copy has identical bytes.
		assertNotEquals(side.getPath(), copy);
		assertArrayEquals(Files.readAllBytes(side.toPath()), Files.readAllBytes(new File(copy).toPath()));
	}

	/** A picture that can't be read: the preview shows none and won't confirm; the editor uploads none. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as the start does
	public void unreadablePictureIsNeitherPreviewedNorUploaded() throws Exception {
		File broken = gallery.add("DCIM", "broken.jpg", 40, 20, 0);
		Files.write(broken.toPath(), "not a picture".getBytes());
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
				new Intent(app, PhotoPreviewActivity.class).putExtra("com.jalroria.music.photopath", broken.getPath()))
				.setup().get();
		// Nothing could be decoded, so no drawable is set, and confirm leaves the preview open.
		assertEquals(null, ((ImageView) preview.findViewById(R.id.pre_photo)).getDrawable());
		preview.findViewById(R.id.pre_confirm).performClick();
		idle(0);
		assertFalse(preview.isFinishing());

		// the editor is told a picture was confirmed, but its copy is gone
		EditMemberInfoActivity edit = chooseAvatar(0);
		Intent album = shadowOf(app).getNextStartedActivity();
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(gallery.uriOf(broken)));
		// Results reach the editor in order: first the album's, then a confirmed preview naming a
		// copy at a path where no file is.
		shadowOf(edit).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("com.jalroria.music.affirm", true).putExtra("com.jalroria.music.issuebitmapurl", "/no/copy.jpg"));
		// 100 seconds of main-looper time lets any delayed upload or toast run before the checks.
		idle(100);
		assertEquals("没有照片", ShadowToast.getTextOfLatestToast());
		// No upload request reached the stub.
		assertEquals(null, ApiServer.lastRequest("/Member/UploadPhoto"));
	}
}
