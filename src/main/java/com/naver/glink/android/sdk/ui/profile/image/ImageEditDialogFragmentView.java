/*
 * Full-screen dialog view that loads the image at imagePath, lets the user crop it with the round
 * image type's aspect and rotate it, then writes the result back to the same path. After the crop
 * view's first layout it sets the crop aspect and loads the bitmap. Half a second later it shows
 * the background and clicks the crop button, so editing opens in crop mode. The crop, cancel and
 * save buttons switch the top, bottom and crop menus and the edit mode. Save writes the merged
 * bitmap on an AsyncTask and reports the path before dismissing, and onDestroy recycles the view's
 * bitmaps.
 */
package com.naver.glink.android.sdk.ui.profile.image;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.ClickListener;
import com.naver.glink.android.sdk.ui.parent.plugfragment.DialogFragmentView;

import java.io.File;

public class ImageEditDialogFragmentView extends DialogFragmentView {

	public interface ImageEditListener {
		void onCancelled();
		void onImageSaved(String path);
	}
	
	/**
	 * Crop aspect taken from the image type in onViewCreated and applied once cropView has been
	 * laid out.
	 */
	private int aspectX;

	private int aspectY;

	/**
	 * Source file, and also the file that the saved image overwrites.
	 */
	private String imagePath;

    private View layoutImageEdit;

	private ImageEditView cropView;

    private ImageEditView.ImageType imageType;

	private View layoutBg;

	private View setCropButton;

	private View doCropButton;

	private View cancelCropButton;

	private View saveButton;
    private View closeButton;
    private View rotateButton;

	private ImageEditDialogFragmentView.ImageEditListener listener;

	public ImageEditDialogFragmentView(Context activity) {
		super(activity);
	}

	/**
	 * The arguments bundle stays empty; the path and listener are held only in fields.
	 */
	public static ImageEditDialogFragmentView newInstance(Context activity, String imagePath, ImageEditListener listener) {

		Bundle args = new Bundle();

		ImageEditDialogFragmentView fragment = new ImageEditDialogFragmentView(activity);
		fragment.setArguments(args);

		fragment.imagePath = imagePath;
		fragment.listener = listener;

		return fragment;
	}

	/**
	 * If decoding returns null, an error toast is shown and the dialog dismisses without calling
	 * the listener.
	 */
	private void loadImage(String imagePath) {
		Bitmap cropBitmap = ImageFileUtil.decodeSampledBitmap(this.getContext(), imagePath);
		if (cropBitmap != null) {
			setBitmapImage(cropBitmap);
			cropView.clearEdited();
			layoutImageEdit.invalidate();

			// The 500 ms delay keeps the background hidden until after loading, then the click
			// runs setCropButton's listener, which enters crop mode only if the bitmap is valid.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutBg.setVisibility(View.VISIBLE);
					setCropButton.performClick();
				}
			}, 500);

		} else {
			Toast.makeText(this.getContext(), this.getContext().getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	private void saveEditedImage() {
		new SaveImageTask().execute();
	}

	private void setBitmapImage(Bitmap bitmap) {
		this.cropView.setBitmap(bitmap);
	}

	/**
	 * The bitmap is taken on the UI thread, the file is written in the background, and the
	 * listener call and dismiss run back on the UI thread.
	 */
	class SaveImageTask extends AsyncTask<Void, Void, String> {

		private Bitmap mergedBitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read in onPreExecute so the view is accessed on the UI thread before the background
			// work begins.
			mergedBitmap = cropView.getMergedBitmap();
		}

		@Override
		protected String doInBackground(Void... params) {
			return saveImage();
		}

		protected String saveImage() {

			// A null merged bitmap gives a null path, and that null is still passed to
			// onImageSaved.
			if (mergedBitmap == null) return null;

			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + ImageFileUtil.FOLDER_NAME;

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The output name is the input path, so the source file is replaced; the path is
			// returned whether or not saveBitmap succeeds.
			String newFullName = imagePath;
			ImageFileUtil.saveBitmap(newFullName, mergedBitmap);
			return newFullName;
		}

        @Override
        protected void onPostExecute(@Nullable String path) {
            onSaved(path);
        }

		/**
		 * The listener receives the path before the dialog is dismissed.
		 */
		protected void onSaved(String path) {
			super.onPostExecute(path);

			if (listener != null) {
				listener.onImageSaved(path);
			}
			ImageEditDialogFragmentView.this.dismiss();
		}
	}

    @Nullable
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_image_edit, null, false);
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        setBackgroundColor(getResources().getColor(R.color.viewer_bg));
    }

    @Override
	public void onDialogDismiss(DialogInterface dialog) {
        super.onDialogDismiss(dialog);
	}

	@Override
	public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		// With no path there is nothing to edit, so the dialog closes at once.
		if(imagePath == null) {
			dismiss();
		} else {

			// Always the round type, whose aspect ratio shapes the crop rectangle.
			imageType = ImageEditView.ImageType.findImageType(ImageEditView.ROUND_TYPE_NAME);
			aspectX = imageType.getAspectX();
			aspectY = imageType.getAspectY();

			layoutBg = rootView.findViewById(R.id.layoutBg);
			layoutImageEdit = rootView.findViewById(R.id.layoutImageEdit);
			cropView = (ImageEditView) rootView.findViewById(R.id.imgDrawingPicture);
			cropView.setType(imageType);
			// Stays hidden until the delayed runnable in loadImage shows it.
			layoutBg.setVisibility(View.INVISIBLE);

			setCropButton = rootView.findViewById(R.id.tvSetCrop);
			doCropButton = rootView.findViewById(R.id.tvDoCrop);
			cancelCropButton = rootView.findViewById(R.id.tvCancelCrop);
			saveButton = rootView.findViewById(R.id.tvSave);
            closeButton = rootView.findViewById(R.id.tvClose);
            rotateButton = rootView.findViewById(R.id.tvRotate);

			final View bottomCropMenu = rootView.findViewById(R.id.layoutBottomCropMenu);
			final View bottomMenu = rootView.findViewById(R.id.layoutBottomMenu);
			final View topMenu = rootView.findViewById(R.id.layoutTopMenu);

			setCropButton.setOnClickListener(new ClickListener() {

				@Override
				public void onClicked(View v) {

					// Crop mode needs a usable bitmap; otherwise an error toast is shown and the
					// menus stay as they are.
					if (cropView.isValidBitmap()) {
						cropView.setEditMode(ImageEditView.MODE_CROP);
						bottomCropMenu.setVisibility(View.VISIBLE);
						bottomMenu.setVisibility(View.GONE);
						topMenu.setVisibility(View.INVISIBLE);
					} else {
						Toast.makeText(ImageEditDialogFragmentView.this.getContext(), ImageEditDialogFragmentView.this.getContext().getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
					}
				}
			});

			doCropButton.setOnClickListener(new ClickListener() {

				@Override
				public void onClicked(View v) {
					// After the crop is applied, the view returns to view mode and the save button
					// is shown.
					cropView.applyCrop();
					bottomCropMenu.setVisibility(View.GONE);
					bottomMenu.setVisibility(View.VISIBLE);
					topMenu.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.VISIBLE);
					cropView.setEditMode(ImageEditView.MODE_VIEW);
				}
			});

			cancelCropButton.setOnClickListener(new ClickListener() {

				@Override
				public void onClicked(View v) {
					// With no edits yet, cancel closes the whole dialog through dismiss, so
					// onCancelled is not called; otherwise it only leaves crop mode.
					if (!cropView.isEdited()) {
						dismiss();
					} else {
						bottomCropMenu.setVisibility(View.GONE);
						bottomMenu.setVisibility(View.VISIBLE);
						topMenu.setVisibility(View.VISIBLE);
						cropView.setEditMode(ImageEditView.MODE_VIEW);
					}
				}
			});

			saveButton.setOnClickListener(new ClickListener() {

				@Override
				public void onClicked(View view) {
					// An unedited image is not written; cancelEditing dismisses and reports
					// onCancelled instead.
					if (cropView.isEdited()) {
						saveEditedImage();
					} else {
						cancelEditing();
					}
				}
			});

            closeButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    // Closing dismisses without notifying the listener.
                    ImageEditDialogFragmentView.this.dismiss();
                }
            });

            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropView.rotateBitmap();
                }
            });

            // Runs only on first creation, and the listener removes itself, so the aspect setup
            // and image load happen once, after cropView has a size.
            if (savedInstanceState == null)
			cropView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							cropView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							cropView.setCropRectAspects(aspectX, aspectY);
							loadImage(imagePath);
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		if (this.cropView != null) {
			this.cropView.recycleBitmaps();
		}
		super.onDestroy();
	}

    @Override
    protected void applyWindowParams(WindowManager.LayoutParams params) {
        super.applyWindowParams(params);
        if (params != null) {
            // Fills the whole window in both directions.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    public void cancelEditing() {
		dismiss();

		if (listener != null) {
			listener.onCancelled();
		}
	}

	/**
	 * Cancelling the dialog behaves the same as cancelEditing.
	 */
	@Override
	public void cancel() {
		dismiss();

		if (listener != null) {
			listener.onCancelled();
		}
	}


}
