/*
 * Static helpers for album artwork. One checks whether the media store can provide decodable album
 * art for an album id by opening the albumart content URI. Others delete or write the artwork file
 * at the path that ArtworkPathResolver gives for the album. Images are decoded in two passes: a
 * bounds-only pass feeds calculateInSampleSize, and then the downsampled bitmap is decoded.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.extras;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArtworkUtils {

	private final static BitmapFactory.Options thumbOptions = new BitmapFactory.Options();

	private static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	/**
	 * The album id is appended to this URI with ContentUris.withAppendedId.
	 */
	private final static Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

	static {
		thumbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		thumbOptions.inDither = false;
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapOptions.inDither = false;
	}

	/**
	 * Returns a power of two that keeps both halved dimensions above the requested size. Example:
	 * a 1000x800 image with a 100x100 request halves to 500 and 400. 1 passes, 2 passes since 250
	 * and 200 are above 100, and 4 fails at 100, so the result is 4 and the decode is 250x200.
	 * Images already within the request return 1.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Half of the raw height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Largest power of two that keeps both halved dimensions above
			// the requested height and width.
			while ((heightRatio / inSampleSize) > reqHeight && (widthRatio / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Returns false when there is no path, no file, or the delete fails.
	 */
	public static boolean deleteArtwork(final Context context, final long albumId) {
		final String path = ArtworkPathResolver.getArtworkPath(context, albumId);
		if(path != null) {
			final File artwork = new File(path);
			if(artwork.exists()) {
				return artwork.delete();
			}
		}
		return false;
	}
	/**
	 * Any exception, including art that is missing or cannot be opened, leaves bitmap null and
	 * gives false. A decode that returns null also gives false.
	 */
	public static Boolean isArtAvail(Context context,long albId) {
		    Bitmap bitmap = null;
		    ParcelFileDescriptor fildes = null;

		    Uri uri = ContentUris.withAppendedId(
		            albumArtUri, albId);
		    ContentResolver resolver = context.getContentResolver();
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    try {
		        fildes = resolver.openFileDescriptor(uri, "r");
		        if (fildes != null) {
		            FileDescriptor fd = fildes.getFileDescriptor();

		            BitmapFactory.decodeFileDescriptor(fd, null, options);
		            // The 10x10 target only tests that the image decodes, while keeping the bitmap
		            // small.
		            options.inSampleSize = calculateInSampleSize(options, 10, 10);
		            options.inJustDecodeBounds = false;
		            bitmap = BitmapFactory.decodeFileDescriptor(
		                    fd, null, options);
		            fildes.close();
		        }

		    } catch (Exception e) {
		    }

		    return bitmap != null;
		}
	
	/**
	 * Overwrites any existing file with a PNG. The quality value of 100 does not matter for
	 * lossless PNG. Exceptions are printed and the method returns normally.
	 */
	public static void saveNewArtwork(final Context context, final Bitmap bitmap, final long albumId) {
		final String path = ArtworkPathResolver.getArtworkPath(context, albumId);
		if(path != null) {
			final File artwork = new File(path);
			try {
				if(!artwork.exists()) {
					artwork.createNewFile();
				}
				final OutputStream newArt = new FileOutputStream(artwork);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, newArt);
				newArt.flush();
				newArt.close();
			} catch(final FileNotFoundException e) {
				e.printStackTrace();
			} catch(final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveNewArtwork(final Context context, final String imagePath, final long albumId) {
		final BitmapFactory.Options option = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, which calculateInSampleSize reads to
		// choose a factor for a 100x100 target.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, option);
		option.inSampleSize = calculateInSampleSize(option, 100, 100);
		option.inJustDecodeBounds = false;
		final Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);
		// An unreadable image path ends the method before any artwork path is resolved or any file
		// is touched.
		if (bitmap == null) {
			return;
		}
		final String path = ArtworkPathResolver.getArtworkPath(context, albumId);
		if(path != null) {
			final File artwork = new File(path);
			try {
				if(!artwork.exists()) {
					artwork.createNewFile();
				}
				final OutputStream newArt = new FileOutputStream(artwork);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, newArt);
				newArt.flush();
				newArt.close();
			} catch(final Exception e) {
				e.printStackTrace();
			}
		}
	}
}
