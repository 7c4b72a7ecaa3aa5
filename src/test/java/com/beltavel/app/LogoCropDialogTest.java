/*
 * Opens LogoCropDialog from a Robolectric MainActivity and checks the square bitmap its listener
 * receives. show() opens the dialog on a 300 x 200 bitmap and appends every callback to results.
 * click() presses a button found by its label, and touch() sends finger events to the crop area.
 * accept() then presses the accept button and checks that exactly one square crop came back and
 * the dialog closed. Offsets and rotation are checked through the drawing operations that
 * Robolectric's shadow bitmap lists in its description.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoCropDialogTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own started activity, which
   * leave() destroys.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  /**
   * Holds a Bitmap for each onCrop and the string "cancel" for each onCancel, in call order, so a
   * test can check which callback fired and how often.
   */
  private final List<Object> results = new ArrayList<>();
  private Dialog dialog;

  @After public void leave() {
    controller.destroy();
  }

  /** Shows a 300 x 200 image; the crop frame is 198 px in Robolectric's window. */
  private void show() {
    // A test may call show() several times, so clearing here keeps accept()'s single-result check
    // about the latest dialog only.
    results.clear();
    LogoCropDialog.show(controller.get(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), false,
        new LogoCropDialog.Listener() {
          @Override public void onCrop(Bitmap bitmap) { results.add(bitmap); }
          @Override public void onCancel() { results.add("cancel"); }
        });
    // Runs pending main-looper work before the newest dialog is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    dialog = ShadowDialog.getLatestDialog();
  }

  private void click(String label) {
    // find() gives null for an unknown label, so a wrong label fails here with a
    // NullPointerException.
    find(dialog.getWindow().getDecorView(), label).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View find(View view, String label) {
    if (view instanceof Button && label.equals(((Button) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = find(((ViewGroup) view).getChildAt(index), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  private Bitmap accept() {
    click("Usar recorte");
    assertEquals(1, results.size());
    assertFalse(dialog.isShowing());
    Bitmap crop = (Bitmap) results.get(0);
    assertEquals(crop.getWidth(), crop.getHeight());
    return crop;
  }

  /** Touches the crop area with one or two fingers at the given x positions, all at mid-height. */
  private void touch(int action, float... xs) {
    // Relies on the layout: the crop area is the third child of the dialog's root view, so
    // reordering that layout breaks every touch test.
    View area = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
    for (int index = 0; index < xs.length; index++) {
      properties[index] = new MotionEvent.PointerProperties();
      properties[index].id = index;
      properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[index] = new MotionEvent.PointerCoords();
      coords[index].x = xs[index];
      // Only x varies; every pointer sits on the area's vertical middle.
      coords[index].y = area.getHeight() / 2f;
      coords[index].pressure = 1;
      coords[index].size = 1;
    }
    // Sends one event per call, with pointer ids 0 to n − 1 in the order of xs; device, source,
    // flags and meta state stay 0, and the event time stays 10.
    area.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test public void acceptGivesOneCentredSquareOfTheShortSide() {
    show();
    Bitmap crop = accept();
    // The short side is 200, so an untouched crop keeps 200 source pixels. Centring it in the 300
    // px width shifts the image left by (300 − 200) / 2 = 50, which is recorded as about -49.99.
    assertEquals(200, crop.getWidth());
    assertTrue(shadowOf(crop).getDescription().contains("translate -49.99"));
  }

  @Test public void buttonsZoomRotateAndCentre() {
    show();
    click("+");
    click("+");
    click("−");
    // Two steps in and one out leave one step of zoom, so the frame covers 160 source pixels
    // instead of 200. The crop keeps source resolution.
    assertEquals(160, accept().getWidth());
    show();
    click("+");
    click("Girar");
    Bitmap rotated = accept();
    // Turning after zooming in gives 200 again, the short side of the turned 200 x 300 image, so
    // the zoom does not carry over the turn.
    assertEquals(200, rotated.getWidth());
    // Drawn from the rotated image, a 200 x 300 one centred vertically.
    assertTrue(shadowOf(rotated).getDescription().contains("rotate=90.0"));
    // The 100 px of slack now lies along y, so the offset is (300 − 200) / 2 on y and nothing on
    // x.
    assertTrue(shadowOf(rotated).getDescription().contains("translate 0.0 -49.99"));
    show();
    click("+");
    click("Centrar");
    // Centring likewise goes back from one step of zoom to the full 200 px short side.
    assertEquals(200, accept().getWidth());
  }

  @Test public void dragMovesTheImageUpToItsEdgeAndPinchZooms() {
    show();
    touch(MotionEvent.ACTION_DOWN, 100);
    touch(MotionEvent.ACTION_MOVE, 200);
    touch(MotionEvent.ACTION_UP, 200);
    // The 198 px frame shows 200 source pixels, so a 100 px drag moves the image about 101 source
    // pixels. That is more than the 50 px of slack on the left, so the image stops at its edge and
    // is drawn at 0, 0.
    assertTrue(shadowOf(accept()).getDescription().contains("translate 0.0 0.0"));
    show();
    touch(MotionEvent.ACTION_DOWN, 50);
    // The second finger goes down as pointer index 1, encoded into the action's pointer-index
    // bits, while finger 0 stays at 50.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 230);
    touch(MotionEvent.ACTION_MOVE, 20, 260);
    touch(MotionEvent.ACTION_MOVE, 5, 280);
    // The fingers spread from 180 px apart to 240 and then to 275 without lifting. This zooms in,
    // leaving fewer than 190 source pixels in the crop.
    assertTrue(accept().getWidth() < 190);
  }

  @Test public void cancelGivesOnlyOnCancel() {
    show();
    click("Cancelar");
    // Dismissing the already closed dialog must not add a second callback: results holds one
    // "cancel" and no bitmap.
    dialog.dismiss();
    assertEquals(List.of("cancel"), results);
  }
}
