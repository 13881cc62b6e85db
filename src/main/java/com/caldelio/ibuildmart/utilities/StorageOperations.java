/*
 * Saves and loads app data under the app's external files directory. Carousel images are PNG files
 * in CarouselImages, project images are JPEG files in ProjectImages/dir/subDir, and the social
 * network list, share template and app info are Java-serialized objects, each in a file named data
 * inside its own folder. Each method that touches storage first reads the directory from the
 * Context into the shared static cacheDir, so no call relies on an earlier one. Carousel lookups
 * build local file names from the image URLs in the singleton's app info, so that app info must be
 * set before they run. I/O failures are printed and swallowed.
 */
package com.caldelio.ibuildmart.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caldelio.ibuildmart.iBuildMartSingleton;
import com.caldelio.ibuildmart.models.AppInfo;
import com.caldelio.ibuildmart.models.BitmapInfo;
import com.caldelio.ibuildmart.models.Carousel;
import com.caldelio.ibuildmart.models.ShareTemplate;
import com.caldelio.ibuildmart.models.SocialNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StorageOperations {
	private static String TAG = "StorageOperations.java";
	/**
	 * Overwritten at the start of each storage method; it holds only the last directory read and
	 * is never read before being set.
	 */
	private static File cacheDir;

	public static void saveImageIntoCarouselImages(Context context,
			BitmapInfo bitmapInfo) {
		// getExternalFilesDir returns null when external storage is unavailable, and the next line
		// would then throw.
		cacheDir = context.getExternalFilesDir(null);

		File projectImagesDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "CarouselImages");
		// mkdir creates just this one level, which is enough because the parent is the app's own
		// files directory.
		if (!projectImagesDir.isDirectory()) {
			projectImagesDir.mkdir();
			LogEvent.log(TAG, "CarouselImages Directory Created");
		}
		try {
			File file = new File(projectImagesDir.getAbsolutePath() + "/"
					+ bitmapInfo.getImageName());
			LogEvent.log(TAG, "saved to " + file.toString());
			OutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality of 100 is ignored. Any existing file with the
				// same name is overwritten.
				bitmapInfo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				LogEvent.log(TAG, "File Written");
			} finally {
				// The stream is closed in finally so the file handle is released even if compress
				// or flush throws.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * imageName must already be the derived local name (folder_name_vN.ext), not the URL. The
	 * result is false both when the folder is missing and when the file is missing.
	 */
	public static boolean isCarouselImageAvailable(Context context,
			String imageName) {
		boolean available = false;
		cacheDir = context.getExternalFilesDir(null);
		File projectImagesDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "CarouselImages");
		if (projectImagesDir.exists()) {
			File imagePath = new File(projectImagesDir.getAbsolutePath() + "/"
					+ imageName);
			LogEvent.log("Checking Image Existence", imagePath.toString());
			if (imagePath.exists())
				available = true;
		}
		return available;
	}

	/**
	 * An existing folder with an empty carousel list gives true, but a missing folder gives false
	 * whatever the list holds.
	 */
	public static boolean areAllCarouselImagesAvailable(Context context) {
		boolean allAvailable = true;
		ArrayList<Carousel> carList = iBuildMartSingleton.INSTANCE
				.getAppInfo().getCarouselList();
		cacheDir = context.getExternalFilesDir(null);
		File cardDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "CarouselImages");
		if (cardDir.exists()) {
			for (int u = 0; u < carList.size(); u++) {
				// Local names come from the last two URL segments. For example,
				// ".../cars/front.png?3" splits into "cars" and "front.png?3", giving version
				// "_v3", base "front" and extension "png", so the file is "cars_front_v3.png".
				String[] arr = carList.get(u).getImageUrl().split("/");
				String tempImgName = arr[arr.length - 1];
				// The last segment must contain '?'. Without one, ind_q is -1 and substring(0, -1)
				// throws. A name with several dots keeps only the text before the first dot and
				// the part after it.
				int ind_q = tempImgName.lastIndexOf("?");
				String version = "_v"
						+ tempImgName.substring(ind_q + 1,
								tempImgName.length());
				String[] tempStrArr = tempImgName.substring(0, ind_q).split(
						"\\.");
				tempImgName = arr[arr.length - 2] + "_" + tempStrArr[0]
						+ version + "." + tempStrArr[1];
				File imagePath = new File(cardDir.getAbsolutePath() + "/"
						+ tempImgName);

				if (!imagePath.exists()) {
					allAvailable = false;
					// Stops at the first missing image, because one missing file already decides
					// the result.
					break;
				}
			}

			return allAvailable;
		}

		return false;
	}

	/**
	 * INDEX must be a valid position in the carousel list, or get throws. The result is null when
	 * dir is missing or the derived name is not in CarouselImages.
	 */
	public static Bitmap getBitmapFromCaroselImages(Context context, String dir,
			int INDEX) {

		cacheDir = context.getExternalFilesDir(null);
		File projectImagesDir = new File(
				cacheDir.getAbsolutePath() + "/" + dir);
		Bitmap photo = null;
		if (!projectImagesDir.exists()) {
			return photo;
		}
		ArrayList<Carousel> carList = iBuildMartSingleton.INSTANCE
				.getAppInfo().getCarouselList();
		String[] arr = carList.get(INDEX).getImageUrl().split("/");
		String tempImgName = arr[arr.length - 1];
		int ind_q = tempImgName.lastIndexOf("?");
		String version = "_v"
				+ tempImgName.substring(ind_q + 1, tempImgName.length());
		String[] tempStrArr = tempImgName.substring(0, ind_q).split("\\.");
		tempImgName = arr[arr.length - 2] + "_" + tempStrArr[0] + version + "."
				+ tempStrArr[1];

		// The existence check always looks in CarouselImages, while the decode below reads from
		// dir.
		File imagePath = new File(cacheDir + "/CarouselImages/" + tempImgName);
		if (!imagePath.exists()) {
			return photo;
		}

		File imageFile = new File(projectImagesDir.getAbsoluteFile() + "/"
				+ tempImgName);
		photo = BitmapFactory.decodeFile(imageFile.toString());

		return photo;
	}

	/**
	 * The folder levels are created from the outside in, since mkdir fails when its parent does
	 * not exist yet.
	 */
	public static void saveImageIntoProjectImages(Context context, String dir,
			String subDir, String imageName, Bitmap bitmap) {
		cacheDir = context.getExternalFilesDir(null);

		File projectImagesDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "ProjectImages");
		if (!projectImagesDir.isDirectory()) {
			projectImagesDir.mkdir();
			LogEvent.log(TAG, "ProjectImages Directory Created");
		}

		File projectImageIdDir = new File(projectImagesDir.getAbsolutePath()
				+ "/" + dir);
		if (!projectImageIdDir.isDirectory()) {
			projectImageIdDir.mkdir();
			LogEvent.log(TAG, "projectImageIdDir Directory Created");
		}

		File projectImageIdSubDir = new File(
				projectImageIdDir.getAbsolutePath() + "/" + subDir);
		if (!projectImageIdSubDir.isDirectory()) {
			projectImageIdSubDir.mkdir();
			LogEvent.log(TAG, "projectImageIdSubDir Directory Created");
		}

		try {
			File file = new File(projectImageIdSubDir.getAbsolutePath() + "/"
					+ imageName);
			LogEvent.log(TAG, "saved to " + file.toString());
			OutputStream out = new FileOutputStream(file);
			try {
				// Saved as JPEG at quality 80, whatever extension imageName has.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				LogEvent.log(TAG, "File Written");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each missing level returns false early and logs which path was absent.
	 */
	public static boolean isProjectImageAvailable(Context context, String dir,
			String subDir, String imageName) {
		boolean imageAvailable = false;

		cacheDir = context.getExternalFilesDir(null);

		File projectImagesDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "ProjectImages");
		if (!projectImagesDir.exists()) {
			LogEvent.log(TAG, "ProjectImages Directory Does Not Exist");
			return imageAvailable;
		}

		File projectImageIdDir = new File(projectImagesDir.getAbsolutePath()
				+ "/" + dir);
		if (!projectImageIdDir.exists()) {
			LogEvent.log(TAG, "ProjectImages/" + dir
					+ " Directory Does Not Exist");
			return imageAvailable;
		}

		File projectImageIdSubDir = new File(
				projectImageIdDir.getAbsolutePath() + "/" + subDir);
		if (!projectImageIdSubDir.exists()) {
			LogEvent.log(TAG, "ProjectImages/" + dir + "/" + subDir
					+ " Directory Does Not Exist");
			return imageAvailable;
		}

		File imageFile = new File(projectImageIdSubDir.getAbsolutePath() + "/"
				+ imageName);
		if (!imageFile.exists()) {
			LogEvent.log(TAG, "Image:" + imageName + " not available...");
			return imageAvailable;
		}
		LogEvent.log(TAG, "Image:" + imageName + " available...");
		return true;
	}

	/**
	 * Returns null at the first missing level. Otherwise it decodes a downsampled copy near width
	 * by height to limit memory.
	 */
	public static Bitmap getBitmapFromProjectImages(Context context,
			String dir, String subDir, String imageName, int width, int height) {
		Bitmap bitmap = null;
		cacheDir = context.getExternalFilesDir(null);

		File projectImagesDir = new File(cacheDir.getAbsolutePath()
				+ "/ProjectImages");
		if (!projectImagesDir.exists()) {
			return bitmap;
		}

		File projectImageIdDir = new File(projectImagesDir.getAbsolutePath()
				+ "/" + dir);
		if (!projectImageIdDir.exists()) {
			return bitmap;
		}

		File projectImageIdSubDir = new File(
				projectImageIdDir.getAbsolutePath() + "/" + subDir);
		if (!projectImageIdSubDir.exists()) {
			return bitmap;
		}

		File imageFile = new File(projectImageIdSubDir.getAbsoluteFile() + "/"
				+ imageName);
		if (!imageFile.exists()) {
			LogEvent.log(TAG, "Image not found...");
			return bitmap;
		}

		bitmap = decodeSampledBitmapFromResource(imageFile.toString(), width,
				height);

		return bitmap;
	}

	/**
	 * Uses the same name derivation as areAllCarouselImagesAvailable, but counts every match
	 * instead of stopping. A missing folder gives 0.
	 */
	public static int caroImagesAvailable(Context context) {
		int carouselImages = 0;
		ArrayList<Carousel> carList = iBuildMartSingleton.INSTANCE
				.getAppInfo().getCarouselList();
		cacheDir = context.getExternalFilesDir(null);
		File cardDir = new File(cacheDir.getAbsolutePath() + "/"
				+ "CarouselImages");
		if (cardDir.exists()) {
			for (int u = 0; u < carList.size(); u++) {
				String imageUrl = carList.get(u).getImageUrl();
				LogEvent.log(TAG, imageUrl);
				String[] arr = imageUrl.split("/");
				String tempImgName = arr[arr.length - 1];
				int ind_q = tempImgName.lastIndexOf("?");
				String version = "_v"
						+ tempImgName.substring(ind_q + 1,
								tempImgName.length());
				String[] tempStrArr = tempImgName.substring(0, ind_q).split(
						"\\.");
				tempImgName = arr[arr.length - 2] + "_" + tempStrArr[0]
						+ version + "." + tempStrArr[1];
				File imagePath = new File(cardDir.getAbsolutePath() + "/"
						+ tempImgName);

				if (imagePath.exists()) {
					carouselImages++;
				}
			}

		}

		return carouselImages;
	}

	/**
	 * Decodes in two passes. The first pass only fills outWidth and outHeight, so the sample size
	 * is chosen without allocating pixels.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String imageFile,
			int reqWidth, int reqHeight) {
		LogEvent.log(TAG, "Decoding Bitmap to " + reqWidth + " * " + reqHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills the bounds in
		// options.
		BitmapFactory.decodeFile(imageFile.toString(), options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Must be reset before the second decode, or no pixels would be loaded.
		options.inJustDecodeBounds = false;

		options.inPreferQualityOverSpeed = true;

		LogEvent.log(TAG,
				"Decoding Bitmap to smaple size = " + options.inSampleSize);

		return BitmapFactory.decodeFile(imageFile.toString(), options);
	}

	/**
	 * Finds the largest power of two that keeps both halved dimensions above the request, so the
	 * decoded image is never smaller than asked. For example, 4000x3000 with a request of 800x600
	 * gives halves 2000 and 1500: 1 becomes 2, then 4 (1000>800 and 750>600), and it stops at 8
	 * because 375 is not above 600, so the result is 4 (1000x750).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within the request in both dimensions keeps a sample size of 1, so it
		// is never upscaled.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Writes the whole list in one object, replacing any earlier data file. An element that is not
	 * Serializable raises NotSerializableException, which the IOException catch absorbs.
	 */
	public static void storeSocialNetworkList(Context context,
			ArrayList<SocialNetwork> socialNetworkArray) {
		cacheDir = context.getExternalFilesDir(null);

		File socialNetworkFile = new File(cacheDir.getAbsolutePath() + "/"
				+ "SocialNetwork");
		if (!socialNetworkFile.isDirectory()) {
			socialNetworkFile.mkdir();
			LogEvent.log(TAG, "SocialNetwork Directory Created");
		}
		try {
			File file = new File(socialNetworkFile.getAbsolutePath() + "/"
					+ "data");
			LogEvent.log(TAG, "saved to " + file.toString());
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			out.writeObject(socialNetworkArray);
			LogEvent.log(TAG, "Object Written");
			// Closing also flushes ObjectOutputStream's buffered bytes into the file.
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static void restoreSocialNetworkList(Context context) {
		cacheDir = context.getExternalFilesDir(null);
		File socialNetworkFile = new File(cacheDir.getAbsolutePath() + "/"
				+ "SocialNetwork" + "/" + "data");
		LogEvent.log(TAG, "Reading SocialNetwork Directory");
		try {
			ObjectInputStream inputStream = new ObjectInputStream(
					new FileInputStream(socialNetworkFile));

			// The cast is unchecked: element types are not verified until the elements are used.
			iBuildMartSingleton.INSTANCE
					.setSocialNetworkArray((ArrayList<SocialNetwork>) inputStream
							.readObject());
			LogEvent.log(TAG, "Object Read");
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes the template into ShareTemplate/data, replacing any earlier file.
	 */
	public static void storeShareTemplate(Context context,
			ShareTemplate shareTemplate) {
		cacheDir = context.getExternalFilesDir(null);

		File shareTemplateFile = new File(cacheDir.getAbsolutePath() + "/"
				+ "ShareTemplate");
		if (!shareTemplateFile.isDirectory()) {
			shareTemplateFile.mkdir();
			LogEvent.log(TAG, "ShareTemplate Directory Created");
		}
		try {
			File file = new File(shareTemplateFile.getAbsolutePath() + "/"
					+ "data");
			LogEvent.log(TAG, "saved to " + file.toString());
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			out.writeObject(shareTemplate);
			LogEvent.log(TAG, "Object Written");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like restoreSocialNetworkList, a missing file leaves the singleton's template unchanged. A
	 * stored object of another class throws ClassCastException, which is not caught here.
	 */
	public static void restoreShareTemplate(Context context) {
		cacheDir = context.getExternalFilesDir(null);

		File shareTemplateFile = new File(cacheDir.getAbsolutePath() + "/"
				+ "ShareTemplate" + "/" + "data");
		LogEvent.log(TAG, "Reading ShareTemplate Directory");
		try {
			ObjectInputStream inputStream = new ObjectInputStream(
					new FileInputStream(shareTemplateFile));

			iBuildMartSingleton.INSTANCE
					.setShareTemplate((ShareTemplate) inputStream
							.readObject());
			LogEvent.log(TAG, "Object Read");
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored app info supplies the carousel list the image lookups above depend on.
	 */
	public static void storeAppInfo(Context context, AppInfo appInfo) {

		cacheDir = context.getExternalFilesDir(null);

		File shareAppInfo = new File(cacheDir.getAbsolutePath() + "/"
				+ "AppInfo");
		if (!shareAppInfo.isDirectory()) {
			shareAppInfo.mkdir();
			LogEvent.log(TAG, "AppInfo Directory Created");
		}

		try {
			File file = new File(
					shareAppInfo.getAbsolutePath() + "/" + "data");
			LogEvent.log(TAG, "saved to " + file.toString());
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			out.writeObject(appInfo);
			LogEvent.log(TAG, "Object Written");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restoring this before any carousel method lets their name derivation run on stored data.
	 * Failures leave the singleton's app info as it was.
	 */
	public static void restoreAppInfo(Context context) {
		cacheDir = context.getExternalFilesDir(null);
		File shareAppInfo = new File(cacheDir.getAbsolutePath() + "/"
				+ "AppInfo" + "/" + "data");
		LogEvent.log(TAG, "Reading AppInfo Directory");
		try {
			FileInputStream fileStream = new FileInputStream(shareAppInfo);
			try {
				ObjectInputStream inputStream = new ObjectInputStream(fileStream);

				iBuildMartSingleton.INSTANCE
						.setAppInfo((AppInfo) inputStream.readObject());
				LogEvent.log(TAG, "Object Read");
				inputStream.close();
			} finally {
				// The file stream is closed in finally, so it is released even when the
				// ObjectInputStream constructor or readObject throws.
				fileStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
