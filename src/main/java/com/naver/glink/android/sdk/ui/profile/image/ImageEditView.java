/*
 * Shows a bitmap fitted into a box recorded at the first measure, and lets the user turn it in
 * quarter turns and crop it with a rectangle they can drag or resize. setBitmap sizes the view to
 * the scaled bitmap, and rotateBitmap animates the whole view before setRotate lays it out again
 * and rebuilds imageMatrix around the new center. setEditMode(MODE_CROP) builds the overlay and
 * crop rectangle, and touch moves then change that rectangle in view pixels. applyCrop scales the
 * rectangle by inverseScale onto getMergedBitmap's rotated copy and installs the result as the new
 * bitmap. For ROUND type, a circle mask is drawn over the crop area and a circle-clipped copy of
 * the bitmap is kept for drawing.
 */
package com.naver.glink.android.sdk.ui.profile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.naver.glink.android.sdk.util.DimenUtils;

/**
 * 이미지 변경 관련 뷰
 */

public class ImageEditView extends ImageView {

    /**
     * Only MODE_CROP turns on the crop overlay, crop resizing by touch and the circle mask.
     */
    public static final int MODE_VIEW = 2000;
    public static final int MODE_CROP = 3001;

    /**
     * Type strings of the two ImageType values, which findImageType maps back to their enum.
     */
    public static final String DEFAULT_TYPE_NAME = ImageType.DEFAULT.getType();
    public static final String ROUND_TYPE_NAME = ImageType.ROUND.getType();

    /**
     * Size of the box the image must fit in, taken from the first measure pass with a non-zero
     * spec and never updated after that, even though setLayoutSize later shrinks the view itself.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * When leaving crop mode, setEditMode changes this only after the fade-out ends.
     */
    private int editMode = MODE_VIEW;
    /**
     * Smallest crop width and height in view pixels that resizing may shrink to;
     * setCropRectAspects recomputes both from the aspect ratio.
     */
    private int minCropWidth = MIN_CROP_SIZE;
    private int minCropHeight = MIN_CROP_SIZE;
    /**
     * Pixel sizes used only when no context exists; otherwise initPaints replaces them.
     */
    private int gridStrokeWidth = 2;
    private int cornerStrokeWidth = 10;
    private int cornerLength = 32;

    /**
     * Previous touch position in view pixels; each move event measures its delta from it.
     */
    private int lastTouchX;
    private int lastTouchY;

    /**
     * Set on ACTION_DOWN to dragging when the press lands in the crop rect's inner area and to
     * resizing otherwise; ACTION_UP clears both.
     */
    private boolean isDraggingCrop = false;
    private boolean isResizing = false;
    /**
     * Set by rotateBitmap and cleared after the post-rotation layout, so a second rotate call
     * during the animation is ignored.
     */
    private boolean isRotating;
    /**
     * True while the crop fade-out runs, which hides the grid lines.
     */
    private boolean isTransitioning;
    /**
     * Set when a crop is applied; isEdited reports it together with a non-zero rotation.
     */
    private boolean isModified;

    /**
     * Pixel size of the current bitmap before any rotation.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Crop aspect ratio; both values must be non-zero before crop mode, since they serve as
     * divisors.
     */
    private int cropAspectX;
    private int cropAspectY;

    /**
     * Crop rectangle in view pixels, created by initCropRect on entering crop mode and changed by
     * touches and the fade animations.
     */
    private Rect cropRect;
    private Rect drawnCropRect;

    /**
     * imageMatrix maps bitmap pixels to view pixels for onDraw; inverseMatrix is its inverse and
     * is refreshed with it.
     */
    private Matrix imageMatrix;
    private Matrix inverseMatrix;
    /**
     * Degrees, a multiple of -90 kept in (-360, 0] by rotateBitmap.
     */
    private float rotation;

    /**
     * scale turns bitmap pixels into view pixels; inverseScale is its reciprocal, which applyCrop
     * uses to map back.
     */
    private float scale;
    private float inverseScale;

    private Path cropPath;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint shadowPaint;
    private Paint cornerPaint;

    /**
     * Full-view overlay and its canvas, allocated on each entry to crop mode and tinted on every
     * crop draw.
     */
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private Bitmap bitmap;
    /**
     * Circle-clipped copy of bitmap for ROUND type; onDraw prefers it while it is not recycled.
     */
    private Bitmap roundBitmap;

    private ImageType imageType = ImageType.DEFAULT;

    /**
     * Width in view pixels of the band just inside each crop edge; touches there resize the rect,
     * and touches further in drag it.
     */
    private static final int CROP_MARGIN = 50;
    private static final int MIN_CROP_SIZE = 200;

    /**
     * Resize directions passed to moveCropRect; they are only compared for equality.
     */
    private static final int DIR_BOTTOM_LEFT = 1;
    private static final int DIR_CENTER = 5;
    private static final int DIR_TOP_LEFT = 7;
    private static final int DIR_TOP_RIGHT = 9;
    private static final int DIR_BOTTOM_RIGHT = 3;

    /**
     * Crop style; both types use a 1:1 aspect, and ROUND adds circle masking.
     */
    public enum ImageType {

        DEFAULT("default", 1, 1),
        ROUND("round", 1, 1);

        private String type;
        private int aspectX;
        private int aspectY;

        ImageType(String type, int aspectX, int aspectY) {
            this.type = type;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
        }

        /**
         * Linear search by type string; an unknown or null string yields DEFAULT, because equals
         * returns false for both.
         */
        public static ImageType findImageType(String type) {
            for (ImageType imgType : ImageType.values()) {
                if (imgType.getType().equals(type)) {
                    return imgType;
                }
            }
            return ImageType.DEFAULT;
        }

        public int getAspectX() {
            return aspectX;
        }

        public int getAspectY() {
            return aspectY;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Every constructor calls initPaints after the superclass constructor, so the paints, path and
     * matrices exist before the first draw or touch.
     */
    public ImageEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ImageEditView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Chooses the fit scale so the bitmap fills viewWidth or viewHeight without passing the other
     * side, then sizes the layout params to the scaled bitmap. Example: a 1000x800 box and a
     * 2000x1000 bitmap give ratioW 0.5 and scaled height 500 < 800, so scale is 0.5, inverseScale
     * 2 and layout 1000x500; a 1000x2000 bitmap gives 2000 >= 800, so scale is 0.4, inverseScale
     * 2.5 and layout 400x800. With viewWidth and viewHeight still zero, the scale comes out zero.
     */
    private void setLayoutSize(int bmpWidth, int bmpHeight) {
        float ratioW = (float) viewWidth / bmpWidth;
        if (bmpHeight * ratioW < viewHeight) {
            scale = ratioW;
            inverseScale = (float) bmpWidth / viewWidth;
        } else {
            scale = (float) viewHeight / bmpHeight;
            inverseScale = (float) bmpHeight / viewHeight;
        }

        forceLayout();
        // The view must already have layout params, as it does once it is added to a parent; they
        // are changed in place and requestLayout applies them.
        ViewGroup.LayoutParams bitmapParams = getLayoutParams();
        bitmapParams.height = (int) (bmpHeight * scale);
        bitmapParams.width = (int) (bmpWidth * scale);
        requestLayout();
    }

    /**
     * 이미지를 자른다. 실이미지에 crop 적용하기
     */
    private void cropBitmap(int left, int top, int right, int bottom) {
        // Normalizes the corners so reversed coordinates still give a positive-size region.
        int x = left < right ? left : right;
        int y = top < bottom ? top : bottom;
        int w = Math.abs(right - left);
        int h = Math.abs(bottom - top);
        // The source is the rotated copy, so the coordinates are in the turned frame that the view
        // shows.
        Bitmap mergedBitmap = getMergedBitmap();
        if (mergedBitmap != null) {
            int cropWidth = mergedBitmap.getWidth();
            int cropHeight = mergedBitmap.getHeight();
            // Clamps the region to the merged bitmap's right and bottom edges; e.g. width 1000, x
            // 900 and w 200 give cropWidth 100.
            cropWidth = x + w > cropWidth ? cropWidth - x : w;
            cropHeight = y + h > cropHeight ? cropHeight - y : h;
            // applyBitmap goes through setBitmap, which resets rotation to zero, matching the
            // rotation now baked into the new pixels.
            applyBitmap(Bitmap.createBitmap(mergedBitmap, x, y, cropWidth, cropHeight));
            isModified = true;
        }
    }

    /**
     * 터치 시 이동한 좌표에 따라 crop rect 이동한다.
     */
    private void moveCropRect(int left, int top, int right, int bottom, int direction) {
        // Deltas are added to the matching edges of cropRect. If the result would be narrower than
        // minCropWidth, or shorter than minCropHeight, only the shrinking parts (positive left or
        // top, negative right or bottom) are dropped, so a rect at minimum size can still grow.
        int newRight = cropRect.right + right;
        int newLeft = cropRect.left + left;
        if (newRight - newLeft < minCropWidth) {
            left = left > 0 ? 0 : left;
            right = right < 0 ? 0 : right;
        }

        int newBottom = cropRect.bottom + bottom;
        int newTop = cropRect.top + top;
        if (newBottom - newTop < minCropHeight) {
            bottom = bottom < 0 ? 0 : bottom;
            top = top > 0 ? 0 : top;
        }
        // Edge checks use the positions computed before the size clamps. Crossing the left edge
        // cancels all horizontal movement and, for the left corners, also the paired vertical
        // delta, so the corner does not change only one side. Example: a centered drag with left
        // 10 and moveX -20 gives newLeft -10, so the rect keeps its x and moves only vertically.
        if (newLeft < 0) {
            left = 0;
            right = 0;
            if (direction == DIR_TOP_LEFT) {
                Log.d("imgedit", "move => 왼쪽으로 붙은경우 7방향 크롭은 처리하면 안됨.");
                top = 0;
            } else if (direction == DIR_BOTTOM_LEFT) {
                Log.d("imgedit", "move => 왼쪽으로 붙은경우 1방향 크롭은 처리하면 안됨.");
                bottom = 0;
            }
        }
        // Same rule at the right edge against the view width, cancelling the top or bottom delta
        // paired with the right corners.
        if (newRight > getWidth()) {
            right = 0;
            left = 0;
            if (direction == DIR_TOP_RIGHT) {
                Log.d("imgedit", "move => 오른쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                top = 0;
            } else if (direction == DIR_BOTTOM_RIGHT) {
                Log.d("imgedit", "move => 오른쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                bottom = 0;
            }
        }
        // At the bottom and top edges, vertical movement is cancelled along with the horizontal
        // delta paired with that corner.
        if (newBottom > getHeight()) {
            bottom = 0;
            top = 0;
            if (direction == DIR_BOTTOM_LEFT) {
                left = 0;
            } else if (direction == DIR_BOTTOM_RIGHT) {
                right = 0;
            }
        }
        if (newTop < 0) {
            top = 0;
            bottom = 0;
            if (direction == DIR_TOP_LEFT) {
                left = 0;
            } else if (direction == DIR_TOP_RIGHT) {
                right = 0;
            }
        }

        // Each check zeroes both deltas of one axis, so a centered drag never changes the rect's
        // size.
        cropRect.left += left;
        cropRect.top += top;
        cropRect.right += right;
        cropRect.bottom += bottom;
    }

    /**
     * For ROUND, also rebuilds the circle-clipped copy that onDraw prefers.
     */
    private void applyBitmap(Bitmap bitmap) {
        switch (imageType) {
            case DEFAULT:
                setBitmap(bitmap);
                break;
            case ROUND:
                setBitmap(bitmap);
                setRoundEffectedBitmap(bitmap);
                break;
        }
    }

    /**
     * Both branches draw the crop overlay, and ROUND adds the circle mask; each returns early
     * outside crop mode.
     */
    private void drawByType(Canvas canvas) {
        switch (imageType) {
            case DEFAULT:
                drawCropOverlay(canvas, imageType);
                break;
            case ROUND:
                drawCropOverlay(canvas, imageType);
                drawCircleMask(canvas);
                break;
        }
    }

    /**
     * Draws onto a canvas the caller owns; the matrix is concatenated without save and restore, so
     * the canvas keeps that transform. A null or recycled bitmap draws nothing.
     */
    private void drawBitmapWithMatrix(Canvas canvas, Matrix matrix) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    private void drawCropOverlay(Canvas canvas, ImageType imageType) {

        if (editMode != MODE_CROP) {
            return;
        }

        // The tint covers the whole view, including the inside of the crop rect.
        overlayBitmap.eraseColor(0);
        overlayCanvas.drawColor(0x4C000000);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        drawnCropRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        canvas.drawRect(drawnCropRect, borderPaint);

        int top = drawnCropRect.top;
        int left = drawnCropRect.left;
        int right = drawnCropRect.right;
        int bottom = drawnCropRect.bottom;

        // Grid lines split the rect into thirds and are hidden during the fade-out. Example: a 640
        // px wide rect gives 213 px columns, with lines at left+213 and left+426.
        if (!isTransitioning) {
            int columnWidth = (int) ((drawnCropRect.right - drawnCropRect.left) / 3f);
            int rowHeight = (int) ((drawnCropRect.bottom - drawnCropRect.top) / 3f);
            int y = top + rowHeight;
            canvas.drawLine(left, y, right, y, gridPaint);
            y += rowHeight;
            canvas.drawLine(left, y, right, y, gridPaint);
            int x = left + columnWidth;
            canvas.drawLine(x, top, x, bottom, gridPaint);
            x += columnWidth;
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }

        // Corner marks move outward by half their stroke width, so the inner edge of each thick
        // stroke lies on the crop edge; a 10 px stroke gives an offset of 5.
        int rectOffset = (int) (cornerStrokeWidth / 2f);
        left -= rectOffset;
        top -= rectOffset;
        bottom += rectOffset;
        right += rectOffset;
        // Each corner is an L of two segments cornerLength long, and all four go into one path
        // drawn in a single call.
        cropPath.reset();
        cropPath.moveTo(left, top + cornerLength);
        cropPath.lineTo(left, top);
        cropPath.lineTo(left + cornerLength, top);
        cropPath.moveTo(left, bottom - cornerLength);
        cropPath.lineTo(left, bottom);
        cropPath.lineTo(left + cornerLength, bottom);
        cropPath.moveTo(right - cornerLength, top);
        cropPath.lineTo(right, top);
        cropPath.lineTo(right, top + cornerLength);
        cropPath.moveTo(right, bottom - cornerLength);
        cropPath.lineTo(right, bottom);
        cropPath.lineTo(right - cornerLength, bottom);
        canvas.drawPath(cropPath, cornerPaint);
    }

    /**
     * 터치된 상태로 이동된 경우
     */
    private void touchMoveCrop(int x, int y) {
        int moveLeft = 0;
        int moveTop = 0;
        int moveRight = 0;
        int moveBottom = 0;
        int direction = 0;

        // Deltas since the last event; onTouchEvent updates lastTouchX and lastTouchY after this
        // returns.
        int moveX = x - lastTouchX;
        int moveY = y - lastTouchY;

        // A drag that began in the inner area moves all four edges by the same delta. If the
        // finger strays into the edge band or out of the rect during a drag, control falls through
        // with isResizing false, so all deltas stay zero and the rect stops following.
        if (x < cropRect.right - CROP_MARGIN && x > cropRect.left + CROP_MARGIN
                && y > cropRect.top + CROP_MARGIN && y < cropRect.bottom - CROP_MARGIN) {
            //안쪽
            if (isDraggingCrop) {
                direction = DIR_CENTER;
                moveLeft = moveX;
                moveTop = moveY;
                moveRight = moveX;
                moveBottom = moveY;
                moveCropRect(moveLeft, moveTop, moveRight, moveBottom, direction);
                return;
            }
        }

        // 여기서 부터는 선을 이동할 수 있는 범위
        // x+- CROP_MARGIN 사이
        int halfV = (cropRect.bottom - CROP_MARGIN - (cropRect.top + CROP_MARGIN)) / 2;
        // halfV and halfH are half the inner height and width; they split each side band into
        // halves that pick the corner.
        int halfH = (cropRect.right - CROP_MARGIN - (cropRect.left + CROP_MARGIN)) / 2;
        // Each corner case moves one horizontal and one vertical edge by the same amount, with
        // signs chosen so width and height change equally, which keeps a square a square. Example:
        // the bottom-left corner dragged left by 10 gives moveLeft -10 and moveBottom 10, so both
        // sides grow by 10.
        if (isResizing) {
            if (x < cropRect.left + CROP_MARGIN) {
                // 왼쪽
                if (y < cropRect.top + CROP_MARGIN + halfV) {
                    // 위
                    Log.e("imgedit", " touchMoveCrop => 왼쪽 위=7");
                    direction = DIR_TOP_LEFT;
                    moveLeft = moveX;
                    moveTop = moveX;//MoveY은 쓰면 안되고 moveX임. 따라서 값은 왼쪽 이동좌표(MoveX가 동일하다)
                    moveRight = 0;
                    moveBottom = 0;
                } else {
                    // 아래
                    Log.e("imgedit", " touchMoveCrop => 왼쪽 아래=1");
                    direction = DIR_BOTTOM_LEFT;
                    moveLeft = moveX;
                    moveTop = 0;
                    moveRight = 0;
                    moveBottom = -moveX;
                }
            } else if (x > cropRect.right - CROP_MARGIN) {
                // 오른쪽
                Log.i("imgedit", " touchMoveCrop => 오른쪽");
                if (y < cropRect.top + CROP_MARGIN + halfV) {
                    // 위
                    Log.e("imgedit", " touchMoveCrop => 오른쪽 위=9");
                    direction = DIR_TOP_RIGHT;
                    moveLeft = 0;
                    moveTop = -moveX;
                    moveRight = moveX;
                    moveBottom = 0;
                } else {
                    // 아래
                    Log.e("imgedit", " touchMoveCrop => 오른쪽 아래=3");
                    direction = DIR_BOTTOM_RIGHT;
                    moveLeft = 0;
                    moveTop = 0;
                    moveRight = moveX;
                    moveBottom = moveX;
                }
            }

            // 위/아래 가장자리에서는 나머지 이동값은 위에서 정한 값을 그대로 쓴다.
            if (y < cropRect.top + CROP_MARGIN) {
                // 위
                Log.i("imgedit", " touchMoveCrop => 위쪽");
                // In a corner zone both the side check above and this top or bottom check match,
                // and the assignments here overwrite the paired deltas with moveY, so vertical
                // finger motion drives corners. Along the top or bottom band away from the sides,
                // only this block applies.
                if (x < cropRect.left + CROP_MARGIN + halfH) {
                    //왼쪽
                    Log.e("imgedit", " touchMoveCrop => 위쪽 왼쪽=7");
                    direction = DIR_TOP_LEFT;
                    moveLeft = moveY;
                    moveTop = moveY;
                } else {
                    //오른쪽
                    Log.e("imgedit", " touchMoveCrop => 위쪽 오른쪽=9");
                    direction = DIR_TOP_RIGHT;
                    moveTop = moveY;
                    moveRight = -moveY;
                }
            } else if (y > cropRect.bottom - CROP_MARGIN) {
                // 아래쪽
                Log.i("imgedit", " touchMoveCrop => 아래쪽");
                if (x < cropRect.left + CROP_MARGIN + halfH) {
                    //왼쪽
                    Log.e("imgedit", " touchMoveCrop => 아래쪽 왼쪽=1");
                    direction = DIR_BOTTOM_LEFT;
                    moveLeft = -moveY;
                    moveBottom = moveY;
                } else {
                    //오른쪽
                    Log.e("imgedit", " touchMoveCrop => 아래쪽 오른쪽=3");
                    direction = DIR_BOTTOM_RIGHT;
                    moveRight = moveY;
                    moveBottom = moveY;
                }
            }
        }
        // Also reached with every delta zero when no case matched, which leaves the rect
        // unchanged.
        moveCropRect(moveLeft, moveTop, moveRight, moveBottom, direction);
    }

    /**
     * Darkens the crop rect outside its inscribed circle: a rect-sized bitmap is filled with
     * translucent black, then DST_OUT erases a circle centered in it with radius half the rect
     * width. A new bitmap and new paints are made on every draw in crop mode.
     */
    private void drawCircleMask(Canvas canvas) {
        if (editMode != MODE_CROP) {
            return;
        }

        final int top = cropRect.top;
        final int left = cropRect.left;
        final int right = cropRect.right;
        final int bottom = cropRect.bottom;

        Bitmap mask = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xaa000000);

        maskCanvas.drawRect(0, 0, right - left, bottom - top, backgroundPaint);

        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.WHITE);
        maskPaint.setFilterBitmap(false);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        maskCanvas.drawCircle((right - left) / 2, (bottom - top) / 2, (right - left) / 2,
                maskPaint);
        canvas.drawBitmap(mask, left, top, null);
    }

    /**
     * Makes canvas pixels outside a circle transparent. The mask starts fully transparent, since
     * 0xffffff has a zero alpha byte, then gets an opaque circle centered on the canvas with
     * radius half its width; DST_IN keeps destination pixels only where the mask is opaque.
     */
    private void clipToCircle(Canvas canvas) {

        Bitmap mask = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);

        int color = 0xffffff;

        maskCanvas.drawColor(color);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setFilterBitmap(false);

        maskCanvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);

        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(mask, 0, 0, maskPaint);
    }

    /**
     * 자를 영역 안인지 확인한다.
     */
    private boolean isInsideCrop(int x, int y) {
        // The inner area excludes a CROP_MARGIN band on each side, so for a 200 px rect it is the
        // middle 100 px, and a rect 100 px or narrower has none.
        boolean insideH = x > cropRect.left + CROP_MARGIN && x < cropRect.right - CROP_MARGIN;
        boolean insideV = y > cropRect.top + CROP_MARGIN && y < cropRect.bottom - CROP_MARGIN;

        return insideH && insideV;
    }

    /**
     * paint를 초기화한다.
     */
    private void initPaints() {
        // This must come before the paints below, which read these sizes.
        if (getContext() != null) {
            gridStrokeWidth = DimenUtils.dpToPx(1.0F);
            cornerStrokeWidth = DimenUtils.dpToPx(5.0F);
            cornerLength = DimenUtils.dpToPx(16.0F);
        }

        // matrix
        imageMatrix = new Matrix();
        inverseMatrix = new Matrix();

        // path
        cropPath = new Path();

        // rect
        borderPaint = new Paint(Paint.DITHER_FLAG);
        // Fixed 2 px stroke; the crop fade animations change its alpha.
        borderPaint.setColor(0xffe5e5e5);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);

        // grid
        gridPaint = new Paint(Paint.DITHER_FLAG);
        gridPaint.setColor(0xcce5e5e5);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(gridStrokeWidth);

        // shadow
        shadowPaint = new Paint(Paint.DITHER_FLAG);
        shadowPaint.setColor(0xb2333333);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeWidth(gridStrokeWidth);

        // corner
        cornerPaint = new Paint(Paint.DITHER_FLAG);
        // Square caps and miter joins give the corner marks sharp outer corners.
        cornerPaint.setStrokeJoin(Paint.Join.MITER);
        cornerPaint.setStrokeCap(Paint.Cap.SQUARE);
        cornerPaint.setColor(0xffeff2f6);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(cornerStrokeWidth);

    }

    private void initCropRect() {

        final int width = getWidth();
        final int height = getHeight();

        // Takes 4/5 of the shorter view side, shortens one side to cropAspectX:cropAspectY and
        // centers the rect. Example: a 1000x800 view gives 640; 1:1 keeps 640x640 at (180, 80,
        // 820, 720), and 2:1 gives 640x320.
        int obWidth = (Math.min(width, height) * 4) / 5;
        int obHeight = (Math.min(width, height) * 4) / 5;
        if (cropAspectX == 0 | cropAspectY == 0) {
            Log.d("imgedit", "CROP_ASPECTX & CROP_ASPECTY is == 0");
        }
        if (cropAspectX > cropAspectY) {
            obHeight = (obHeight * cropAspectY) / cropAspectX;
        } else {
            obWidth = (obWidth * cropAspectX) / cropAspectY;
        }

        final int croppedWidth = obWidth;
        final int croppedHeight = obHeight;
        final int x = (width - croppedWidth) / 2;
        final int y = (height - croppedHeight) / 2;

        cropRect = new Rect(x, y, croppedWidth + x, croppedHeight + y);
    }

    /**
     * Rebuilds imageMatrix for the current view size: it moves the bitmap center to the view
     * center, then scales and rotates about that center, and refreshes inverseMatrix from it.
     */
    private void updateMatrix() {
        if (imageMatrix == null) {
            imageMatrix = new Matrix();
        } else {
            imageMatrix.reset();
        }

        // These locals shadow the fit-box fields and hold the current laid-out size.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float xCenter = viewWidth / 2f;
        float yCenter = viewHeight / 2f;
        float xOrigin = bitmapWidth / 2f;
        float yOrigin = bitmapHeight / 2f;
        imageMatrix.postTranslate(xCenter - xOrigin, yCenter - yOrigin);
        imageMatrix.postScale(scale, scale, xCenter, yCenter);
        imageMatrix.postRotate(rotation, xCenter, yCenter);

        if (inverseMatrix == null) {
            inverseMatrix = new Matrix();
        } else {
            inverseMatrix.reset();
        }

        imageMatrix.invert(inverseMatrix);
    }

    /**
     * Copies bmp into a new ARGB bitmap of the same size and clips the copy to a circle; bmp
     * itself is not changed.
     */
    private void setRoundEffectedBitmap(Bitmap bmp) {
        roundBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        canvas.drawBitmap(bmp, 0, 0, null);
        clipToCircle(canvas);
    }

    /**
     * Turns a quarter turn counterclockwise: rotation drops by 90 and wraps to 0 at -360, then a
     * 250 ms animation turns the whole view by -90 while scaling it to fit the box, and setRotate
     * makes the change stick.
     */
    public void rotateBitmap() {
        if (isRotating) {
            return;
        }
        isRotating = true;
        rotation -= 90f;
        if (rotation >= 360f
                || rotation <= -360f) {
            rotation = 0f;
        }

        // ratio is the current view's width over height, so inverseViewHeight equals the width.
        // Example: a 1000x800 box and a 1000x500 view give ratio 2 and values 1000 and 2000; the
        // first branch sets ratio to 800/1000 = 0.8, so the turned 500x1000 view animates to
        // 400x800, the size setRotate then lays out for a 2000x1000 bitmap.
        int imageViewHeight = getHeight();
        int imageViewWidth = getWidth();
        float ratio = (float) imageViewWidth / imageViewHeight;

        float inverseViewHeight = imageViewHeight * ratio;
        float inverseViewWidth = imageViewWidth * ratio;

        if (inverseViewWidth > viewHeight && inverseViewHeight <= viewWidth) {
            ratio = (float) viewHeight / imageViewWidth;
        } else if (inverseViewHeight < viewWidth && inverseViewWidth <= viewHeight) {
            ratio = (float) viewWidth / imageViewHeight;
        } else if (inverseViewWidth > viewHeight && inverseViewHeight > viewWidth) {
            ratio = (float) viewHeight / imageViewWidth;
            if (imageViewHeight * ratio > viewHeight) {
                ratio = (float) viewWidth / imageViewHeight;
            }
        }

        Animation scaleAnim = new ScaleAnimation(1f, ratio, 1f, ratio,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet transformation = new AnimationSet(true);
        transformation.setDuration(250L);
        transformation.setInterpolator(new DecelerateInterpolator(2f));
        // fillAfter keeps the turned, scaled pose after the animation ends, until setRotate clears
        // it after the new layout.
        transformation.setFillAfter(true);
        transformation.addAnimation(scaleAnim);
        transformation.addAnimation(new RotateAnimation(0f, -90f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f));
        transformation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // setRotate clears isRotating only after the next layout.
                setRotate();
            }
        });
        startAnimation(transformation);
    }

    /**
     * Maps cropRect from view pixels to bitmap pixels by inverseScale, crops the rotated merged
     * copy and returns to view mode. Example: a 400x800 view over a 1000x2000 merged copy has
     * inverseScale 2.5, so the rect (40, 240, 360, 560) becomes (100, 600, 900, 1400).
     */
    public void applyCrop() {
        RectF drawnRect = new RectF(cropRect);
        Matrix matrix = new Matrix();
        matrix.setRotate(-rotation, getWidth() / 2f, getWidth() / 2f);
        matrix.setScale(inverseScale, inverseScale);
        matrix.mapRect(drawnRect);
        cropBitmap((int) drawnRect.left, (int) drawnRect.top, (int) drawnRect.right,
                (int) drawnRect.bottom);
        // Leaving crop mode starts the fade-out, and editMode changes when it ends.
        setEditMode(MODE_VIEW);

    }

    /**
     * Entering crop mode recycles the round copy, and onDraw shows the plain bitmap until this or
     * a crop builds a new one.
     */
    public void refreshRoundEffect() {
        if (ImageType.ROUND.equals(imageType)) {
            setRoundEffectedBitmap(bitmap);
        }
    }

    /**
     * clearEdited resets only the crop flag, so a rotated image still counts as edited.
     */
    public boolean isEdited() {
        return rotation != 0f || isModified;
    }

    public void clearEdited() {
        isModified = false;
    }

    /**
     * Requires a live bitmap of at least 50 px on each side.
     */
    public boolean isValidBitmap() {
        if(bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() >= 50 && bitmap.getHeight() >= 50) {
            return true;
        }
        return false;
    }

    /**
     * Recycles the bitmap field and, when the ImageView drawable is a BitmapDrawable, that
     * drawable's bitmap too.
     */
    public void recycleBitmaps() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    public int getEditMode() {
        return editMode;
    }

    /**
     * Renders bitmap with the current rotation into a new ARGB bitmap. Odd quarter turns swap
     * width and height, and after rotating about the bitmap center the image is shifted by half
     * the size difference. Example: 2000x1000 at -90 rotated about (1000, 500) covers x 500..1500
     * and y -500..1500; length is -500, so translating by (-500, 500) fills the 1000x2000 canvas
     * exactly.
     */
    public Bitmap getMergedBitmap() {
        Matrix matrix = new Matrix();
        final int length;
        Bitmap bmp = null;
        int mWidth = bitmapWidth;
        int mHeight = bitmapHeight;

        if (rotation % 360f != 0f) {
            matrix.setRotate(rotation, bitmapWidth / 2f, bitmapHeight / 2f);

            // A half turn keeps the size and needs no shift.
            if (rotation % 180f != 0f) {
                length = (int) ((bitmapHeight - bitmapWidth) / 2f);
                matrix.postTranslate(length, -length);

                mWidth = bitmapHeight;
                mHeight = bitmapWidth;
            }

        }

        // Returns null while bitmapWidth or bitmapHeight is zero, as before the first setBitmap;
        // cropBitmap then does nothing.
        if (mHeight != 0 && mWidth != 0) {
            bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawBitmapWithMatrix(canvas, matrix);
        }

        return bmp;
    }

    /**
     * Save and restore keep imageMatrix off the canvas, so the crop overlays drawn next use plain
     * view coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(imageMatrix);
        if (roundBitmap != null && !roundBitmap.isRecycled()) {
            canvas.drawBitmap(roundBitmap, 0, 0, null);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.restore();

        drawByType(canvas);
    }

    /**
     * Keeps the first non-zero measure spec sizes as the fit box; later passes leave them alone.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (viewWidth == 0) {
            viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        if (viewHeight == 0) {
            viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    /**
     * Consumes every touch event and redraws after each one. The press decides between dragging
     * and resizing for the whole gesture, and cropRect is changed with raw view coordinates.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Check Touch Action
        final int action = event.getAction();
        float[] point = {event.getX(), event.getY()};
        int mOriginX = (int) point[0];
        int mOriginY = (int) point[1];

        // Move the point
        inverseMatrix.mapPoints(point);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // With no crop rect yet, the press sets neither the flags nor the last position.
                if (cropRect != null) {
                    isDraggingCrop = isInsideCrop(mOriginX, mOriginY);
                    isResizing = !isDraggingCrop;
                    lastTouchX = mOriginX;
                    lastTouchY = mOriginY;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (editMode == MODE_CROP) {
                    touchMoveCrop(mOriginX, mOriginY);
                }
                // Refreshed on every move, even outside crop mode, so each delta spans one event.
                lastTouchX = mOriginX;
                lastTouchY = mOriginY;
                break;

            case MotionEvent.ACTION_UP:
                isDraggingCrop = isResizing = false;
                break;
        }
        invalidate();

        return true;
    }

    /**
     * Needs a non-null bitmap; resets rotation and sizes the view to the fitted bitmap. The matrix
     * is a plain scale with no centering, because the view is resized to the scaled bitmap.
     */
    public void setBitmap(Bitmap bmp) {
        if (bitmap != null) {
            bitmap = null;
        }

        bitmap = bmp;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        rotation = 0f;
        setLayoutSize(bitmapWidth, bitmapHeight);
        imageMatrix.setScale(scale, scale);
        imageMatrix.invert(inverseMatrix);
    }

    /**
     * The shorter side gets MIN_CROP_SIZE and the longer side is scaled to keep the ratio; e.g.
     * 2:1 gives a 400x200 minimum and 1:1 gives 200x200. A zero in either value throws
     * ArithmeticException.
     */
    public void setCropRectAspects(int w, int h) {
        cropAspectX = w;
        cropAspectY = h;
        minCropWidth = cropAspectX < cropAspectY ? MIN_CROP_SIZE :
                (MIN_CROP_SIZE * cropAspectX) / cropAspectY;
        minCropHeight = cropAspectX > cropAspectY ? MIN_CROP_SIZE :
                (MIN_CROP_SIZE * cropAspectY) / cropAspectX;
    }

    /**
     * Entering crop mode needs a laid-out view, since the overlay takes the current width and
     * height. It recycles the round copy, so the circle shows only as a mask. initCropRect must
     * run before the fade-in is created, because that animation copies cropRect's edges as its
     * targets.
     */
    public void setEditMode(final int mode) {
        if (mode == MODE_CROP) {
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            if (roundBitmap != null) {
                roundBitmap.recycle();
            }

            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            editMode = mode;
            initCropRect();
            startAnimation(new CropFadeInAnimation());

        } else {
            // editMode stays MODE_CROP until the fade-out ends, so the overlay keeps drawing while
            // the rect grows toward the view edges; from view mode the change is immediate.
            if (editMode == MODE_CROP) {
                Animation anim = new CropFadeOutAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isTransitioning = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        editMode = mode;
                        invalidate();
                        isTransitioning = false;
                    }
                });
                startAnimation(anim);
            } else {
                editMode = mode;
            }
        }
    }

    /**
     * Lays out for the turned bitmap, swapping its sides on odd quarter turns, then waits for one
     * global layout so updateMatrix sees the new size before the fill-after pose is cleared and
     * isRotating reset.
     */
    public void setRotate() {
        if ((int) rotation % 180 != 0) {
            setLayoutSize(bitmapHeight, bitmapWidth);
        } else {
            setLayoutSize(bitmapWidth, bitmapHeight);
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so it runs once per rotation.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateMatrix();
                setAnimation(null);
                invalidate();
                isRotating = false;
            }
        });
    }

    /**
     * The round copy is built only by applyBitmap or refreshRoundEffect.
     */
    public void setType(ImageType imageType) {
        this.imageType = imageType;
    }

    /**
     * Field initializers copy cropRect's edges when the animation is created.
     */
    private class CropFadeInAnimation extends Animation {
        int initialLeft = cropRect.left;
        int initialTop = cropRect.top;
        int initialRight = cropRect.right;
        int initialBottom = cropRect.bottom;

        public CropFadeInAnimation() {
            setInterpolator(new DecelerateInterpolator(1f));
            setDuration(250L);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Left and top grow from 0, while right and bottom shrink from initialRight +
            // initialLeft and initialBottom + initialTop, which for a centered rect is the view
            // size. Example: the target (180, 80, 820, 720) in a 1000x800 view starts at (0, 0,
            // 1000, 800) and is (90, 40, 910, 760) halfway.
            float reverseTime = 1f - interpolatedTime;
            cropRect.left = (int) (initialLeft * interpolatedTime);
            cropRect.top = (int) (initialTop * interpolatedTime);
            cropRect.right = (int) (initialRight + (initialLeft * reverseTime));
            cropRect.bottom = (int) (initialBottom + (initialTop * reverseTime));

            // The border fades in with the same interpolated time.
            borderPaint.setAlpha((int) (255 * interpolatedTime));
            invalidate();
        }
    }

    /**
     * Copies the rect as the user left it when the animation is created.
     */
    private class CropFadeOutAnimation extends Animation {
        int initialLeft = cropRect.left;
        int initialTop = cropRect.top;
        int initialRight = cropRect.right;
        int initialBottom = cropRect.bottom;

        public CropFadeOutAnimation() {
            setInterpolator(new DecelerateInterpolator(2f));
            setDuration(100L);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Each edge moves to its view edge with interpolated time, and edges already at or
            // past it stay put. Example: left 180 is 90 halfway, and right 820 in a 1000 px view
            // is 910.
            float reverse = (1f - interpolatedTime);
            if (initialLeft > 0) {
                cropRect.left = (int) (initialLeft * reverse);
            }
            if (initialTop > 0) {
                cropRect.top = (int) (initialTop * reverse);
            }
            int measuredWidth = getWidth();
            if (initialRight < measuredWidth) {
                cropRect.right = (int) (initialRight + ((measuredWidth - initialRight) *
                        interpolatedTime));
            }
            int measuredHeight = getHeight();
            if (initialBottom < measuredHeight) {
                cropRect.bottom =
                        (int) (initialBottom + ((measuredHeight - initialBottom) * interpolatedTime));
            }

            // The border fades out in step.
            borderPaint.setAlpha((int) (255 * reverse));
            invalidate();
        }
    }

}
