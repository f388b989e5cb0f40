/*
 * Stateless static helpers for several jobs: colour and rectangle math, cache-key building and
 * splitting, stream copying with progress checks, runtime-permission checks with dispatch of
 * results to callbacks and annotated methods, content-URI to file-path resolution, and MediaStore
 * queries for songs, albums and artists. Each query helper fixes a column order that a matching
 * reader reads by position, and each reader closes the cursor it is given. The search helpers
 * chain a query and a reader twice, first for prefix matches and then for inner matches when too
 * few rows came back. buildCacheKey and splitKey use the same two control-character separators, so
 * splitKey recovers the bounds part of a key built here. The class has no fields, so calls need no
 * set-up order.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;

import app.model.AlbumInfo;
import app.model.PlaylistInfo;
import app.model.SongInfo;
import app.music.mediastore.MusicUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.IoUtils;

import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;
import pub.devrel.easypermissions.AfterPermissionGranted;
import app.permission.helper.PermissionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.EqualizerActivity;

public final class MediaUtils {

	/**
	 * Colours the status bar with a darkened version of the given colour rather than the colour
	 * itself.
	 */
	public static void applyStatusBarColor(Activity activity, @ColorInt int color) {
		// setStatusBarColor only takes effect when the window draws system bar backgrounds and its
		// status bar is not translucent, so both flags are set first.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// A fade of 112 gives a ratio of 1 - 112/255, about 0.56, so a channel of 200 becomes 112,
		// and the result is always fully opaque.
		activity.getWindow().setStatusBarColor(fadeColor(color,112));
	}

	/**
	 * Scales each RGB channel by 1 - percent/255, so percent is measured out of 255 rather than
	 * 100. A percent of 0 returns the input untouched, alpha included; any other value gives alpha
	 * 0xff.
	 */
	public static int fadeColor(@ColorInt int color, int percent) {
		int handledColor = color;
		if (0 == percent) {
			return handledColor;
		}
		float ratio = 1.0f - (percent / 255.0f);
		// Adding 0.5 before the int cast rounds to the nearest value instead of truncating, so a
		// channel of 1 with ratio 0.56 stays 1 instead of dropping to 0.
		int red = (int) ((Color.red(handledColor) * ratio) + 0.5);
		int green = (int) ((Color.green(handledColor) * ratio) + 0.5);
		int blue = (int) ((Color.blue(handledColor) * ratio) + 0.5);
		return 0xff << 24 | (red <<16) | (green << 8) | blue;
	}

	/**
	 * Computes the bounding box of points given as x,y pairs, with each coordinate first rounded
	 * to one decimal place; an odd trailing value is ignored because the loop steps over whole
	 * pairs.
	 */
	public static RectF rectFromPoints(float[] points) {
		// Starting from +infinity and -infinity lets the first point set all four edges. With no
		// points the edges stay infinite and sort() swaps them, giving left and top -infinity,
		// right and bottom +infinity.
		RectF ret = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		for (int i = 1; i < points.length; i += 2) {
			// Rounding to tenths turns 1.04 into 1.0 and 0.56 into 0.6, so points {1.04, 2.0, 3.0,
			// 0.56} give left 1.0, top 0.6, right 3.0, bottom 2.0.
			float ptx = Math.round(points[i - 1]*10) / 10f;
			float pty = Math.round(points[i]*10) / 10f;
			ret.left = ptx < ret.left ? ptx : ret.left;
			ret.top = pty < ret.top ? pty : ret.top;
			ret.right = ptx > ret.right ? ptx : ret.right;
			ret.bottom = pty > ret.bottom ? pty : ret.bottom;
		}
		ret.sort();
		return ret;
	}

	public static float[] getCenter(RectF rect) {
		return new float[] { rect.centerX(), rect.centerY() };
	}

	/**
	 * Returns the four corners as eight floats, x before y, in the order top-left, top-right,
	 * bottom-right, bottom-left.
	 */
	public static float[] getCorners(RectF rect) {
		return new float[] {
				rect.left, rect.top,
				rect.right, rect.top,
				rect.right, rect.bottom,
				rect.left, rect.bottom
		};
	}

	/**
	 * Cubic ease-in-out where end is the total change added to start, not an absolute target:
	 * current 0 gives start, current duration/2 gives start + end/2, and current duration gives
	 * start + end.
	 */
	public static float easeInOutCubic(float current, float start, float end, float duration) {
		// reducedCurrent runs from 0 to 2 over the duration; below 1 the first half accelerates as
		// a cube.
		float reducedCurrent = current / (duration  / 2);
		float value = end / 2;
		if (reducedCurrent < 1) {
			value = value * reducedCurrent * reducedCurrent * reducedCurrent;
			return value + start;
		}
		// For the second half the time is shifted to -1..0, so (t^3 + 2) climbs from 1 to 2 and
		// the curve slows down as it reaches start + end.
		reducedCurrent -= 2;
		value *= (reducedCurrent * reducedCurrent * reducedCurrent + 2);
		return value + start;
	}

	public static String formatScale(float scale) {
		// Locale.US keeps the decimal point a dot whatever the device locale; 1.5f formats as
		// "1.50x".
		return String.format(Locale.US, "%.2fx", scale);
	}

	public static boolean isSameId(long l, long r) {
		return l == r;
	}

	/**
	 * Returns the text after the last slash, e.g. "/music/a.mp3" gives "a.mp3"; a path ending in a
	 * slash gives an empty string, a path with no slash is returned whole, and null gives "".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index > -1) {
			return path.substring(index + 1);
		}
		return path;
	}

	/**
	 * Returns the text after the last dot, e.g. "song.mp3" gives "mp3". No dot, or a dot only at
	 * index 0 as in ".nomedia", gives null, and a trailing dot gives "".
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return null;
		}
		String extension = null;
		final int index = path.lastIndexOf('.');
		if (index > 0) {
			extension = path.substring(index + 1);
		}
		return extension;
	}

	public static boolean objectsEqual(Object o1, Object o2) {
		// Null-safe equality: two nulls are equal, a null against a non-null is not, and equals is
		// never called on null.
		return null == o1 ? null == o2 : o1.equals(o2);
	}

	/**
	 * Reads GL_MAX_TEXTURE_SIZE, which needs a current GL context, by building a throwaway context
	 * on the default display; returns 0 when no matching config is found.
	 */
	@TargetApi(17)
	public static int queryMaxTextureSize() {
		int ret = 0;
		EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] numEGLConfigs = new int[1];
		int[] vers = new int[2];
		// The major and minor EGL versions are written into vers[0] and vers[1]; they are not read
		// afterwards.
		EGL14.eglInitialize(dpy, vers, 0, vers, 1);
		// Asks for an RGB, OpenGL ES 2.0 renderable config that supports pbuffer surfaces, since
		// only an offscreen surface is needed.
		int[] configAttr =
				{
						EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
						EGL14.EGL_LEVEL, 0,
						EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
						EGL14.EGL_NONE
				};
		EGLConfig[] configs = new EGLConfig[1];
		EGL14.eglChooseConfig(dpy, configAttr, 0, configs, 0, 1, numEGLConfigs, 0);
		if (numEGLConfigs[0] != 0) {
			EGLConfig config = configs[0];
			int[] ctxAttrs = {
					EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL14.EGL_NONE
			};
			// A 64x64 pbuffer gives the context a surface to be made current on without any
			// window.
			EGLSurface dummySurface = EGL14.eglCreatePbufferSurface(dpy, config,
					new int[]{EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE}, 0);
			EGLContext context = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
			EGL14.eglMakeCurrent(dpy, dummySurface, dummySurface, context);
			int[] maxSize = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			// The context is released before the surface and the context are destroyed, and the
			// display is terminated last.
			EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(dpy, dummySurface);
			EGL14.eglDestroyContext(dpy, context);
			EGL14.eglTerminate(dpy);
			ret = maxSize[0];
		}
		return ret;
	}

	/**
	 * Joins key and bounds with the unit separator U+001F, the same separator splitKey splits on.
	 */
	public static String combineKey(String key, String bounds) {
		return key + "\u001f" + bounds;
	}

	// Drops the part after the end marker and splits the rest at the separator
	public static String[] splitKey(String key) {
		// For a key from buildCacheKey("u", "a", "b"), everything from U+001E on is dropped and
		// "a", "b" remain; a key with no bounds leaves an empty string, which splits into a single
		// empty element.
		int index = key.indexOf('\u001e');
		if (index >= 0) {
			key = key.substring(0, index);
		}
		return key.split(String.valueOf('\u001f'));
	}

	/**
	 * Reduces a channel by the given fraction of itself, floored at 0: 200 with 0.25 gives 150,
	 * and any percent above 1 gives 0.
	 */
	public static int darkenChannel(int color, double percent) {
		return (int) Math.max(color - (color * percent), 0);
	}

	/**
	 * Raises a channel by the given fraction of itself, capped at 255: 200 with 0.5 gives 255,
	 * while 0 stays 0 because the change is proportional.
	 */
	public static int lightenChannel(int color, double percent) {
		return (int) Math.min(color + (color * percent), 255);
	}

	/**
	 * Darkens all three RGB channels by the same fraction and keeps alpha: 0x80FF8040 with 0.5
	 * gives alpha 0x80, red 127, green 64, blue 32.
	 */
	public static int darkenColor(int color, double percent) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = darkenChannel(red, percent);
		green = darkenChannel(green, percent);
		blue = darkenChannel(blue, percent);
		int alpha = Color.alpha(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Returns true only if close() completed; null input or an IOException gives false. Other
	 * exceptions from close() are not caught.
	 */
	public static boolean closeQuietly(Closeable closeable) {
		boolean ret = false;
		if ((closeable != null)) {
			try {
				closeable.close();
				ret = true;
			} catch (IOException e) {

			}
		}
		return ret;
	}

	/**
	 * Picks a cache directory in three steps: the app folder on external storage when asked for
	 * and usable, else the context cache directory, else a path built under /data/data.
	 */
	public static File getCacheDirectory(Context context, boolean preferExternal) {
		File cacheDir = null;
		String cacheDirPath;
		String externalStorageState;
		try {
			// A NullPointerException or IncompatibleClassChangeError here is treated as storage
			// not mounted, by leaving the state empty.
			externalStorageState = Environment.getExternalStorageState();
		} catch (NullPointerException e) {
			externalStorageState = "";
		} catch (IncompatibleClassChangeError e) {
			externalStorageState = "";
		}
		// External storage is used only when it is preferred, mounted, and WRITE_EXTERNAL_STORAGE
		// is granted to the caller or this app.
		if (preferExternal
				&& Environment.MEDIA_MOUNTED.equals(externalStorageState)
				&& context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Builds the path external storage/Android/data/package name/cache.
			cacheDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
			cacheDirPath = new File(new File(cacheDir, context.getPackageName()), "cache").getPath();
			cacheDir = new File(cacheDirPath);
			if (!cacheDir.exists()) {
				if (cacheDir.mkdirs()) {
					try {
						// The .nomedia file keeps the media scanner from indexing cached files; it
						// is created only when the directory is newly made, and a failure to
						// create it is ignored.
						new File(cacheDir, ".nomedia").createNewFile();
					} catch (IOException e) {
					}
				} else {
					// If the directory cannot be created, null sends control to the internal cache
					// fallbacks below.
					cacheDir = null;
				}
			}
		}
		if (null == cacheDir) {
			cacheDir = context.getCacheDir();
		}
		if (null == cacheDir) {
			// Last resort when getCacheDir() returns null: the path is built by hand, and the
			// directory is not created here.
			cacheDirPath = new StringBuilder()
					.append("/data/data/")
					.append(context.getPackageName())
					.append("/cache/")
					.toString();
			cacheDir = new File(cacheDirPath);
		}
		return cacheDir;
	}

	/**
	 * 请求权限
	 * @param host 发起请求的Activity
	 * @param rationale 请求权限的理由
	 * @param requestCode 请求码
	 * @param perms 需要请求的权限
	 */
	public static void requestPermissions(@NonNull Activity host, @NonNull String rationale, int requestCode, @NonNull @Size(min = 1) String... perms) {
		PermissionHelper helper = PermissionHelper.create(host);
		// When every permission is already granted, no request is made. Each permission is
		// reported as PERMISSION_GRANTED to helper.host right away, through the same dispatch as a
		// real result.
		if (hasPermissions(helper.getContext(), perms)) {
			Object receiver = helper.host;
			// The made-up results line up with perms by index, as dispatchPermissionResult
			// expects.
			int[] grantResults = new int[perms.length];
			for (int i = 0; i < perms.length; i++) {
				grantResults[i] = PackageManager.PERMISSION_GRANTED;
			}
			dispatchPermissionResult(requestCode, perms, grantResults, receiver);
			return;
		}
		helper.requestPermissions(requestCode, perms);
	}

	/**
	 * Splits results into granted and denied names by index, so grantResults must be at least as
	 * long as permissions. Example: [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] gives granted
	 * [CAMERA] and denied [RECORD_AUDIO]; both callbacks fire and no annotated method runs.
	 */
	public static void dispatchPermissionResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults, @NonNull Object... receivers) {
		ArrayList<String> grantedNames = new ArrayList();
		ArrayList<String> deniedNames = new ArrayList();
		for (int i = 0; i < permissions.length; i++) {
			String perm = permissions[i];
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				grantedNames.add(perm);
			} else {
				deniedNames.add(perm);
			}
		}
		for (Object object : receivers) {
			// PermissionCallbacks receivers get the granted list and the denied list, each only
			// when it is non-empty.
			if (!grantedNames.isEmpty() && (object instanceof PermissionCallbacks)) {
				((PermissionCallbacks) object).onPermissionsGranted(requestCode, grantedNames);
			}
			if (!deniedNames.isEmpty() && (object instanceof PermissionCallbacks)) {
				((PermissionCallbacks) object).onPermissionsDenied(requestCode, deniedNames);
			}
			// All requested permissions granted: run the annotated methods for this request code
			if (!grantedNames.isEmpty() && deniedNames.isEmpty()) {
				Class objClass = object.getClass();
				// AndroidAnnotations generated subclasses end with "_"; look at the original class instead
				boolean isAndroidAnnotationsGeneratedClass = false;
				if (object.getClass().getSimpleName().endsWith("_")) {
					try {
						// Looking the class up by name avoids a compile-time dependency on
						// AndroidAnnotations; without that library on the classpath the object is
						// treated as an ordinary class.
						isAndroidAnnotationsGeneratedClass =
								Class.forName("org.androidannotations.api.view.HasViews").isInstance(object);
					} catch (ClassNotFoundException e) {
						isAndroidAnnotationsGeneratedClass = false;
					}
				}
				if (isAndroidAnnotationsGeneratedClass) {
					objClass = objClass.getSuperclass();
				}
				// Walks the class and every superclass, so an annotated method in a parent class
				// runs too, private ones included through setAccessible.
				while (objClass != null) {
					for (Method method : objClass.getDeclaredMethods()) {
						AfterPermissionGranted psa = method.getAnnotation(AfterPermissionGranted.class);
						if (null != psa) {
							int permissionSuccessRequestCode = psa.value();
							if (permissionSuccessRequestCode == requestCode) {
								// Only parameterless methods can be invoked; a matching method
								// with parameters throws a RuntimeException, which also stops
								// dispatch to the remaining receivers.
								if (method.getParameterTypes().length > 0) {
									throw new RuntimeException(
											"Cannot execute method "
													+ method.getName()
													+ " because it is non-void method and/or has input parameters.");
								}
								// An exception thrown by the invoked method arrives as
								// InvocationTargetException and is swallowed, as is an access
								// failure, so the remaining methods still run.
								try {
									if (!method.isAccessible()) {
										method.setAccessible(true);
									}
									method.invoke(object);
								} catch (IllegalAccessException e) {
								} catch (InvocationTargetException ex) {
								}
							}
						}
					}
					objClass = objClass.getSuperclass();
				}
			}
		}
	}

	/**
	 * 是否有权限不再需要显示请求理由
	 *
	 * @param activity Activity
	 * @param perms 需要的权限列表
	 * @return 如果perms中有任一权限不需要显示请求理由, 则返回true
	 */
	public static boolean isAnyPermissionMissing(
			@NonNull Activity activity,
			@NonNull List<String> perms) {
		// Returns true at the first permission for which shouldShowRationale is false. An empty
		// list gives false.
		PermissionHelper helper = PermissionHelper.create(activity);
		for (String perm : perms) {
			boolean rationale = helper.shouldShowRationale(perm);
			if (!rationale) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the calling context has a set of permissions.
	 *
	 * @param context Context
	 * @param perms 一个或多个权限名
	 * @return true 如果perms权限都已经授权，否则返回false
	 */
	public static boolean hasPermissions(@NonNull Context context,@NonNull @Size(min=1) String... perms) {
		// Below API 23 permissions are granted at install time, so this returns true without
		// checking; the null-context check only applies from API 23 on.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		if (context == null) {
			throw new IllegalArgumentException("Can't check permissions for null context");
		}
		// Stops at the first permission not granted; an empty perms array gives true.
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 读取URI的真实路径.
	 * @param contentUri 共享路径,例如"file:///xxx"或者“content://xxx”
	 *
	 * @return {@code String}  真实路径,例如"/mnt/sdcrad/xxx/xxx"
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromUri(final Context context, final Uri contentUri) {
		// Document URIs from three storage providers are handled by authority, and other URIs by
		// scheme. Anything unmatched, including a non-primary external storage volume, ends in
		// null.
		String filePath = null;
		if (DocumentsContract.isDocumentUri(context, contentUri)) {
			if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
				final String docId = DocumentsContract.getDocumentId(contentUri);
				// The document id is split at the colon into volume and relative path, e.g.
				// "primary:Music/a.mp3" gives external storage + "/Music/a.mp3".
				final String[] split = docId.split(":");
				final String type = split[0];

				if ("primary".equalsIgnoreCase(type)) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else if ("com.android.providers.downloads.documents".equals(contentUri.getAuthority())) {
				final String id = DocumentsContract.getDocumentId(contentUri);
				// The id is parsed as a number and appended to the public downloads URI; a
				// non-numeric id returns null, and an empty id skips the lookup and also gives
				// null.
				if (!TextUtils.isEmpty(id)) {
					try {
						final Uri contentUri2 = ContentUris.withAppendedId(
								Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
						filePath = getDataColumn(context, contentUri2, null, null);
					} catch (final NumberFormatException e) {
						return null;
					}
				}
				return filePath;
			}
			else if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
				final String docId = DocumentsContract.getDocumentId(contentUri);
				// E.g. "audio:42" selects the audio table and looks up the row whose _id is 42.
				final String[] split = docId.split(":");
				final String type = split[0];
				Uri contentUri2 = null;
				// Other types (e.g. a plain "document") have no media table to look in: no path.
				if ("image".equals(type)) {
					contentUri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					contentUri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					contentUri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				else {
					return null;
				}
				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[1] };
				filePath = getDataColumn(context, contentUri2, selection, selectionArgs);
				return filePath;
			}
		}
		else {
			if ("content".equalsIgnoreCase(contentUri.getScheme())) {
				// For this authority the file path is taken from the URI's last path segment
				// rather than from a query.
				if ("com.google.android.apps.photos.content".equals(contentUri.getAuthority())) {
					return contentUri.getLastPathSegment();
				}
				// Any other content URI is resolved by reading its _data column.
				return getDataColumn(context, contentUri, null, null);
			}
			else {
				if ("file".equalsIgnoreCase(contentUri.getScheme())) {
					// A file URI already carries the path.
					return contentUri.getPath();
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * 读取文件绝对路径.
	 *
	 * @return {@code String}  文件绝对路径,例如"/mnt/sdcrad/xxx/xxx"
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		// Queries only the _data column and returns its value from the first row, or null when
		// there is no cursor or no row, or when the column lookup throws IllegalArgumentException.
		Cursor cursor = null;
		// MediaStore.Images.Media.DATA names the common _data column, so the same projection
		// serves audio, video and download URIs.
		String[] projection = new String[] { MediaStore.Images.Media.DATA };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		}
		catch (IllegalArgumentException e) {
		}
		finally {
			// The cursor is closed in finally, also after the early return inside try.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static EqualizerActivity.Preset loadSettings(SharedPreferences sharedPreferences, String presetName) {
		EqualizerActivity.Preset preset = null;
		try {
			// A missing key is parsed as "". If that throws JsonSyntaxException, null is returned.
			preset = new Gson().
					fromJson(sharedPreferences.getString(presetName, ""), EqualizerActivity.Preset.class);
		} catch (JsonSyntaxException e) {
			// The parse error is only logged, and the caller receives null.
			e.printStackTrace();
		}
		return preset;
	}

	/**
	 * readAlbums reads these columns by position 0 to 5, so their order must stay: id, album,
	 * artist, artist id, song count, first year.
	 */
	public static Cursor queryAlbums(Context context, String where, String[] whereArgs) {
		final String[] ccols = new String[]
				{ MediaStore.Audio.Albums._ID,
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST,
						MediaStore.Audio.Media.ARTIST_ID,
						MediaStore.Audio.Albums.NUMBER_OF_SONGS,
						MediaStore.Audio.Albums.FIRST_YEAR };
		String sortOrder = MusicUtils.getSortOrder(context, 101);
		return MusicUtils.safeQuery(
				context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				ccols,
				where,
				whereArgs,
				sortOrder);
	}
	/**
	 * readArtists reads these four columns by index, so their order must stay: id, artist, album
	 * count, track count.
	 */
	public static Cursor queryArtists(Context context, String where, String[] whereArgs) {
		final String[] ccols = new String[]
				{ MediaStore.Audio.Artists._ID,
						MediaStore.Audio.ArtistColumns.ARTIST,
						MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS,
						MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS };
		String sortOrder = MusicUtils.getSortOrder(context, 100);
		return MusicUtils.safeQuery(
				context,
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				ccols,
				where,
				whereArgs,
				sortOrder);
	}
	public static Cursor querySongs(Context context, String where, String[] whereArgs) {
		String sortOrder = MusicUtils.getSortOrder(context, 99);
		// readSongs reads these eight columns by index, so their order must match the order in
		// which it passes values to AlbumInfo.
		String[] ccols = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.TRACK,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ALBUM_ID
		};
		// Rows with an empty title are always excluded. A caller's clause is ANDed on, e.g. "title
		// LIKE ?" becomes "title != '' AND title LIKE ?", and whereArgs bind only to the caller's
		// placeholders.
		String whereClause = MediaStore.Audio.Media.TITLE + " != ''";
		if (!TextUtils.isEmpty(where)) {
			whereClause = whereClause + " AND " + where;
		}
		return MusicUtils.safeQuery(
				context,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				ccols,
				whereClause,
				whereArgs,
				sortOrder);
	}

	// Prefix matches first, then matches inside the text if the limit is not reached
	public static List<AlbumInfo> searchSongs(Context context, String search, int limit) {
		Cursor cursor = querySongs(context, "title LIKE ?", new String[]{search + "%"});
		List<AlbumInfo> songList = readSongs(cursor);
		if (songList.size() < limit) {
			// The pattern "%_" + search + "%" needs at least one character before the term, so
			// this pass finds titles where the term appears after the start.
			cursor = querySongs(context, "title LIKE ?", new String[]{"%_" + search + "%"});
			songList.addAll(readSongs(cursor));
		}
		// Example with limit 10: 4 prefix matches start the second query, and if it adds 9 more,
		// the list is cut to its first 10. subList returns a view of the built list, and a limit
		// of 0 gives an empty list.
		if (songList.size() >=  limit) {
			songList = songList.subList(0, limit);
		}
		return songList;
	}

	/**
	 * Same two-pass search as searchSongs, over album names.
	 */
	public static List<SongInfo> searchAlbums(Context context, String search, int limit) {
		Cursor cursor = queryAlbums(context, "album LIKE ?", new String[]{search + "%"});
		List<SongInfo> songList = readAlbums(cursor);
		if (songList.size() < limit) {
			cursor = queryAlbums(context, "album LIKE ?", new String[]{"%_" + search + "%"});
			songList.addAll(readAlbums(cursor));
		}
		if (songList.size() >=  limit) {
			songList = songList.subList(0, limit);
		}
		return songList;
	}

	/**
	 * Same two-pass search, over artist names.
	 */
	public static List<PlaylistInfo> searchArtists(Context context, String search, int limit) {
		Cursor cursor = queryArtists(context, "artist LIKE ?", new String[]{search + "%"});
		List<PlaylistInfo> songList = readArtists(cursor);
		if (songList.size() < limit) {
			cursor = queryArtists(context, "artist LIKE ?", new String[]{"%_" + search + "%"});
			songList.addAll(readArtists(cursor));
		}
		if (songList.size() >=  limit) {
			songList = songList.subList(0, limit);
		}
		return songList;
	}

	// Reports progress to the task; true if the task wants to stop before 75% is loaded
	public static boolean isLoadIncomplete(IoUtils.CopyListener task, int current, int total) {
		// With a null task, loading never stops. The task says whether it wants to go on.
		if (task != null) {
			// The task is told the progress on every call, including the first call with current
			// 0.
			boolean shouldContinue = task.onBytesCopied(current, total);
			// total must be non-zero, which copyStream ensures. A stop request at 300 of 1000
			// bytes (30%) ends the load, while one at 800 of 1000 (80%) is ignored and copying
			// goes on.
			if (!shouldContinue && current * 100 / total < 75) {
				return true;
			}
		}
		return false;
	}

	public static boolean copyStream(InputStream is, OutputStream os, IoUtils.CopyListener task, int buf) throws IOException {
		int count;
		int current = 0;
		// available() is only an estimate of the bytes left; when it is 0 or less, 512000 is used
		// so the percentage stays defined.
		int total = is.available();
		if (total <= 0) {
			total = 512000;
		}
		byte[] data = new byte[buf];
		// A progress report at 0%, before any reading, lets the task cancel straight away.
		if (isLoadIncomplete(task, current, total)) {
			return false;
		}
		// A stream reporting more than 1,000,000 available bytes is not copied, and false is
		// returned.
		if (is.available() > 1000000) {
			return false;
		}

		// Each chunk of up to buf bytes is written before progress is reported, so a stop leaves
		// the bytes copied so far in os. os is flushed only on full success and is never closed
		// here.
		while ((count = is.read(data, 0, buf)) != -1) {
			os.write(data, 0, count);
			current += count;
			if (isLoadIncomplete(task, current, total)) {
				return false;
			}
		}
		os.flush();
		return true;
	}

	public static Executor createExecutor(int threadPoolSize, int threadPriority, int numType) {
		// numType 2 picks a LIFO queue; any other value a FIFO one.
		boolean lifo = numType == 2;
		return DefaultConfigurationFactory.createExecutor(threadPoolSize, threadPriority,
				lifo ? QueueProcessingType.LIFO : QueueProcessingType.FIFO);
	}

	/**
	 * Joins the bounds with U+001F, then appends U+001E and the uri when it is non-null: ("u",
	 * "a", "b") gives a, U+001F, b, U+001E, u. No bounds and a null uri give an empty string.
	 */
	public static String buildCacheKey(String uri, String... bounds) {
		StringBuilder builder = new StringBuilder();
		if (null != bounds && bounds.length > 0) {
			builder.append(bounds[0]);
			for (int i = 1; i < bounds.length; i++) {
				builder.append('\u001f');
				builder.append(bounds[i]);
			}
		}
		if (uri != null) {
			builder.append('\u001e');
			builder.append(uri);
		}
		return builder.toString();
	}

	/**
	 * Reads rows by column position in querySongs order and closes the cursor, so the caller must
	 * not use it afterwards; a null or empty cursor gives an empty list.
	 */
	public static ArrayList<AlbumInfo> readSongs(Cursor cursor) {
		ArrayList<AlbumInfo> songList = new ArrayList<>();
		if ((cursor != null) && cursor.moveToFirst()) {
			do {
				long thisId = cursor.getLong(0);
				String thisTitle = cursor.getString(1);
				String thisArtist = cursor.getString(2);
				String thisAlbum = cursor.getString(3);
				int thisDuration = cursor.getInt(4);
				int thisTrack = cursor.getInt(5);
				int artistId = cursor.getInt(6);
				long albumId = cursor.getLong(7);
				songList.add(new AlbumInfo(thisId, albumId, artistId, thisTitle, thisArtist, thisAlbum, thisDuration, thisTrack));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	/**
	 * Reads columns by position in queryAlbums order and closes the cursor when done; a null or
	 * empty cursor gives an empty list.
	 */
	public static List<SongInfo> readAlbums(Cursor cursor) {
		List<SongInfo> ret = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long thisId = cursor.getLong(0);
				String albumName = cursor.getString(1);
				String artist = cursor.getString(2);
				long artistId = cursor.getLong(3);
				int songCount = cursor.getInt(4);
				int year = cursor.getInt(5);

				ret.add(new SongInfo(thisId, albumName, artist, artistId, songCount, year));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Reads columns by position in queryArtists order and closes the cursor when done; a null or
	 * empty cursor gives an empty list.
	 */
	public static List<PlaylistInfo> readArtists(Cursor cursor) {
		List<PlaylistInfo> ret = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long thisId = cursor.getLong(0);
				String thisArtist = cursor.getString(1);
				int albumCount = cursor.getInt(2);
				int trackCount = cursor.getInt(3);
				ret.add(new PlaylistInfo(thisId, thisArtist, albumCount, trackCount));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}
}
