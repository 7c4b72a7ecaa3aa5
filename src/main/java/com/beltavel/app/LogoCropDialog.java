/*
 * Shows a full-screen dialog where the user pans, pinches, zooms with buttons, rotates and
 * recenters a picture under a fixed square frame, then returns a square bitmap of at most 512 px
 * per side. show builds the layout and wires the buttons to the inner CropView, which holds the
 * bitmap, its scale and its offsets and redraws as they change. The listener gets onCrop after a
 * successful crop, or onCancel when the dialog closes any other way; a shared flag keeps both from
 * firing. The view takes over the source bitmap: rotating may recycle it, and dismissing the
 * dialog recycles whatever bitmap the view then holds.
 */
package com.beltavel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Selector de recorte propio que entrega un logo cuadrado de hasta 512 px.
 */
public final class LogoCropDialog {
    /**
     * Receives the result: onCrop gets a newly created bitmap that the dialog never recycles,
     * while onCancel carries nothing.
     */
    public interface Listener {
        void onCrop(Bitmap bitmap);
        void onCancel();
    }

    private LogoCropDialog() {}

    /**
     * Creates views and a Dialog, so it must run on the UI thread with a live Activity; dark picks
     * both the Material base theme and the hand-picked colors below.
     */
    public static void show(Activity activity, Bitmap source, boolean dark, Listener listener) {
        Context themed = new ContextThemeWrapper(activity, dark
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        Dialog dialog = new Dialog(themed);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int bg = dark ? Color.rgb(17, 27, 32) : Color.rgb(245, 243, 236);
        int text = dark ? Color.rgb(231, 239, 239) : Color.rgb(23, 45, 52);
        // Picks each channel separately, giving a muted grey-blue for the hint text in either
        // theme.
        int muted = Color.rgb(dark ? 165 : 106, dark ? 182 : 119, dark ? 187 : 123);

        LinearLayout root = new LinearLayout(themed);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(themed, 18), dp(themed, 20), dp(themed, 18), dp(themed, 16));
        root.setBackgroundColor(bg);

        TextView title = new TextView(themed);
        title.setText("Recortar logo");
        title.setTextSize(24);
        title.setTextColor(text);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView hint = new TextView(themed);
        hint.setText("Mové la imagen y usá dos dedos para acercar. El cuadrado será tu logo.");
        hint.setTextSize(14);
        hint.setTextColor(muted);
        hint.setPadding(0, dp(themed, 8), 0, dp(themed, 12));
        root.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        CropView crop = new CropView(themed, source, dark);
        // The crop view gets height 0 with weight 1, so it takes whatever vertical space the
        // title, hint and button rows leave; its onSizeChanged then fits the square frame into
        // that space.
        root.addView(crop, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        LinearLayout tools = new LinearLayout(themed);
        tools.setGravity(Gravity.CENTER);
        tools.setPadding(0, dp(themed, 8), 0, dp(themed, 8));
        Button minus = button(themed, "−", "Alejar la imagen", text);
        Button plus = button(themed, "+", "Acercar la imagen", text);
        Button rotate = button(themed, "Girar", "Girar la imagen 90 grados", text);
        Button center = button(themed, "Centrar", "Restablecer el recorte", text);
        // Each tool button gets width 0 and weight 1, so the four share the row equally; button()
        // zeroes the minimum widths so this split is not overridden.
        for (Button button : new Button[] {minus, plus, rotate, center}) {
            tools.addView(button, new LinearLayout.LayoutParams(0, dp(themed, 50), 1f));
        }
        // 0.8 and 1.25 are reciprocals, so one press of each returns to the same scale unless the
        // limits in zoom clipped one of the steps.
        minus.setOnClickListener(v -> crop.zoomBy(0.8f));
        plus.setOnClickListener(v -> crop.zoomBy(1.25f));
        // Rotation allocates a second full-size bitmap, so an OutOfMemoryError is caught and
        // reported with a toast; if creation fails the current image is left as it was.
        rotate.setOnClickListener(v -> {
            try { crop.rotate(); }
            catch (OutOfMemoryError | RuntimeException e) {
                Toast.makeText(themed, "No se pudo girar esta imagen.", Toast.LENGTH_SHORT).show();
            }
        });
        center.setOnClickListener(v -> crop.reset());
        root.addView(tools, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(themed);
        Button cancel = button(themed, "Cancelar", "Cancelar recorte", text);
        // Dark label text on the orange accent tint, in both themes.
        Button accept = button(themed, "Usar recorte", "Confirmar el logo recortado", Color.rgb(29, 31, 32));
        accept.setBackgroundTintList(ColorStateList.valueOf(
                dark ? Color.rgb(255, 147, 109) : Color.rgb(240, 107, 63)));
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(themed, 52), 1f));
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, dp(themed, 52), 1f);
        acceptParams.leftMargin = dp(themed, 10);
        actions.addView(accept, acceptParams);
        root.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // One-element array so the lambdas below can share a mutable flag recording that the
        // listener has already been told the outcome.
        boolean[] reported = new boolean[] {false};
        // cancel() ends in the dismiss listener, which reports onCancel; the back key takes the
        // same path.
        cancel.setOnClickListener(v -> dialog.cancel());
        // On failure the dialog stays open with a toast so the user can retry or cancel; on
        // success the flag is set before onCrop so the dismiss listener does not add an onCancel.
        accept.setOnClickListener(v -> {
            Bitmap output;
            try { output = crop.crop(); }
            catch (OutOfMemoryError | RuntimeException e) {
                Toast.makeText(themed, "No se pudo recortar la imagen. Probá con una imagen más pequeña.", Toast.LENGTH_LONG).show();
                return;
            }
            reported[0] = true;
            listener.onCrop(output);
            dialog.dismiss();
        });
        // Runs however the dialog closes, so the view's bitmap is recycled in every case and
        // onCancel fires only when no crop was delivered.
        dialog.setOnDismissListener(v -> {
            crop.release();
            if (!reported[0]) { reported[0] = true; listener.onCancel(); }
        });
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Adjusted after show(): the dialog is stretched to fill the screen and the system bars
        // take the background color; in the light theme the light-bar flags request dark icons so
        // they stay visible.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(bg));
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            window.setStatusBarColor(bg);
            window.setNavigationBarColor(bg);
            window.getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Builds an unstyled text button; both minimum-width setters, the TextView one and the View
     * one, are zeroed so weighted zero-width columns are not widened by the default button
     * minimum.
     */
    private static Button button(Context context, String label, String description, int color) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(color);
        button.setTextSize(14);
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    /**
     * Converts dp to pixels by density and rounds, e.g. 18 dp at density 2.75 is 49.5, rounded to
     * 50 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Maps the bitmap to screen as screen = offset + bitmapPixel * scaleValue; frame is the
     * on-screen square, minimumScale is the smallest scale that still covers it, and clamp keeps
     * the frame covered after every change.
     */
    private static final class CropView extends View {
        private Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint shade = new Paint();
        private final Paint lines = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF frame = new RectF();
        private final ScaleGestureDetector scale;
        private float scaleValue, minimumScale, offsetX, offsetY, lastX, lastY;
        private boolean dragging;

        CropView(Context context, Bitmap source, boolean dark) {
            super(context);
            bitmap = source;
            setBackgroundColor(dark ? Color.rgb(9, 17, 21) : Color.rgb(216, 223, 218));
            setContentDescription("Área de recorte del logo. Arrastrá la imagen para elegir la parte que querés conservar.");
            setFocusable(true);
            setClickable(true);
            shade.setColor(0x99000000);
            lines.setColor(Color.WHITE);
            lines.setStyle(Paint.Style.STROKE);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        /**
         * Recomputes the frame and the minimum scale for the new size while keeping the same
         * bitmap point at the frame center and the same zoom relative to the minimum. On the first
         * layout scaleValue is 0, so the bitmap center and ratio 1 are used, which centers the
         * image at cover scale.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (bitmap == null) return;
            float centerX = scaleValue > 0 ? (frame.centerX() - offsetX) / scaleValue : bitmap.getWidth() / 2f;
            float centerY = scaleValue > 0 ? (frame.centerY() - offsetY) / scaleValue : bitmap.getHeight() / 2f;
            float oldRatio = minimumScale > 0 ? scaleValue / minimumScale : 1f;
            // The frame is the largest square that fits with 16 dp to spare, at least 1 px so the
            // scales derived from it stay above zero.
            int side = Math.max(1, Math.min(width - dp(getContext(), 16), height - dp(getContext(), 16)));
            frame.set((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f);
            // Cover scale: the larger ratio makes the shorter bitmap side match the frame, e.g. a
            // 2000x1000 bitmap in an 800 px frame gives max(0.4, 0.8) = 0.8, drawn at 1600x800.
            minimumScale = Math.max(side / (float) bitmap.getWidth(), side / (float) bitmap.getHeight());
            scaleValue = minimumScale * oldRatio;
            offsetX = frame.centerX() - centerX * scaleValue;
            offsetY = frame.centerY() - centerY * scaleValue;
            clamp();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Skips drawing before the first layout and after release() has recycled the bitmap,
            // since drawing a recycled bitmap throws.
            if (bitmap == null || bitmap.isRecycled() || scaleValue <= 0) return;
            RectF destination = new RectF(offsetX, offsetY,
                    offsetX + bitmap.getWidth() * scaleValue,
                    offsetY + bitmap.getHeight() * scaleValue);
            canvas.drawBitmap(bitmap, null, destination, paint);
            // Four non-overlapping rectangles darken everything around the frame, leaving the kept
            // square at full brightness.
            canvas.drawRect(0, 0, getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
            lines.setStrokeWidth(dp(getContext(), 2));
            lines.setAlpha(255);
            canvas.drawRect(frame, lines);
            lines.setStrokeWidth(dp(getContext(), 1));
            lines.setAlpha(100);
            // i = 1 and 2 draw the two vertical and two horizontal thirds lines inside the frame.
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3f;
                float y = frame.top + frame.height() * i / 3f;
                canvas.drawLine(x, frame.top, x, frame.bottom, lines);
                canvas.drawLine(frame.left, y, frame.right, y, lines);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first, even while panning, so a pinch is
            // recognized as soon as a second finger lands.
            scale.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX(); lastY = event.getY(); dragging = true; return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger stops panning so a pinch does not also move the image.
                    dragging = false; return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one of two fingers lifts, panning resumes from the remaining finger's
                    // current position; reusing the old lastX and lastY would make the image jump.
                    if (event.getPointerCount() == 2) {
                        int keep = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(keep); lastY = event.getY(keep); dragging = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves only for a single-finger drag, by the delta since the last event, then
                    // clamps so the frame never shows empty space.
                    if (dragging && event.getPointerCount() == 1 && !scale.isInProgress()) {
                        offsetX += event.getX() - lastX;
                        offsetY += event.getY() - lastY;
                        lastX = event.getX(); lastY = event.getY();
                        clamp();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false; return true;
            }
            return true;
        }

        /**
         * Called from onTouchEvent on ACTION_UP, so the normal click path, including its
         * accessibility event, still runs though touches are handled here.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Button zooms keep the frame center fixed.
         */
        void zoomBy(float factor) { zoom(factor, frame.centerX(), frame.centerY()); }

        /**
         * Scales about a focus point so the bitmap point under it stays put: the offset's distance
         * from the focus is multiplied by the same ratio as the scale. Example: scale 0.8, factor
         * 1.25, focus 400, offset 0 gives scale 1.0 and offset 400 - 400 * 1.25 = -100. At either
         * limit the ratio is 1 and nothing moves.
         */
        private void zoom(float factor, float focusX, float focusY) {
            // Does nothing before the first layout, while minimumScale is 0, and ignores NaN or
            // infinite factors.
            if (bitmap == null || minimumScale <= 0 || !Float.isFinite(factor)) return;
            // The scale stays between the cover scale and 12 times it.
            float next = Math.max(minimumScale, Math.min(minimumScale * 12f, scaleValue * factor));
            float ratio = next / scaleValue;
            offsetX = focusX - (focusX - offsetX) * ratio;
            offsetY = focusY - (focusY - offsetY) * ratio;
            scaleValue = next;
            clamp();
            invalidate();
        }

        /**
         * Keeps the offset between frame.right - width and frame.left, so the bitmap's left edge
         * is never inside the frame and its right edge never short of it; vertical works the same
         * way. When the scaled bitmap is at least frame-sized, as the minimum scale makes it, the
         * frame stays fully covered.
         */
        private void clamp() {
            if (bitmap == null) return;
            float width = bitmap.getWidth() * scaleValue;
            float height = bitmap.getHeight() * scaleValue;
            offsetX = Math.max(frame.right - width, Math.min(frame.left, offsetX));
            offsetY = Math.max(frame.bottom - height, Math.min(frame.top, offsetY));
        }

        /**
         * Returns to cover scale centered on the bitmap and also recomputes minimumScale, which
         * rotate relies on because a quarter turn swaps width and height.
         */
        void reset() {
            if (bitmap == null || frame.width() <= 0) return;
            scaleValue = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
            minimumScale = scaleValue;
            offsetX = frame.centerX() - bitmap.getWidth() * scaleValue / 2f;
            offsetY = frame.centerY() - bitmap.getHeight() * scaleValue / 2f;
            clamp();
            invalidate();
        }

        /**
         * Builds a new bitmap turned 90 degrees clockwise and recycles the old one only when a
         * different object came back, since createBitmap may return its source.
         */
        void rotate() {
            if (bitmap == null) return;
            Matrix matrix = new Matrix();
            matrix.setRotate(90f);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
            reset();
        }

        /**
         * Renders what the frame shows into a new square ARGB bitmap whose side is the number of
         * source pixels across the frame, capped at 512 and at least 1. Example: an 800 px frame
         * at scale 0.5 spans 1600 source pixels, so output is 512 and outputRatio 0.64; the matrix
         * scales the bitmap by 0.32 and shifts it by the frame-relative offset times 0.64.
         */
        Bitmap crop() {
            if (bitmap == null || frame.width() <= 0 || scaleValue <= 0) {
                throw new IllegalStateException("El recorte no está listo.");
            }
            int output = Math.max(1, Math.min(512, Math.round(frame.width() / scaleValue)));
            Bitmap cropped = Bitmap.createBitmap(output, output, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            float outputRatio = output / frame.width();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleValue * outputRatio, scaleValue * outputRatio);
            matrix.postTranslate((offsetX - frame.left) * outputRatio,
                    (offsetY - frame.top) * outputRatio);
            canvas.drawBitmap(bitmap, matrix, paint);
            return cropped;
        }

        /**
         * Recycles the held bitmap, which after a rotation is no longer the caller's original, and
         * clears the field so onDraw and zoom return early and crop throws.
         */
        void release() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
    }
}
