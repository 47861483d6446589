/*
 * Connects RegisterActivity to its layout. It finds views by id, stores six of them in the
 * activity's text-view fields, and routes clicks from fifteen views (scan, quick login, verify
 * code, the digits 0–9, delete and OK) to the single target.onClick. Each click listener is a
 * DebouncingOnClickListener, so a burst of taps produces one onClick. unbind clears the fields and
 * the listeners, which drops the references back to the activity. It may be called only once per
 * binding.
 */
package com.zenvaria.fairy.ui.register;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvaria.fairy.control.view.ZuiTextView;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class RegisterActivity_ViewBinding implements Unbinder {

  /**
   * Set in the constructor and nulled by unbind; a null value marks the binding as already
   * cleared.
   */
  private RegisterActivity target;

  /**
   * The clickable views are kept only so that unbind can remove their listeners; the listeners
   * themselves capture target.
   */
  private View scanView;
  private View quickLoginView;
  private View verifyCodeView;
  private View num1View;
  private View num2View;
  private View num3View;
  private View num4View;
  private View num5View;
  private View num6View;
  private View num7View;
  private View num8View;
  private View num9View;
  private View num0View;
  private View numDelView;
  private View numOkView;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    // Uses the window's decor view as the root, so any view in the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    // Fails with an exception naming the field if the id is missing or the view is not a
    // ZuiTextView, so a layout mismatch shows up at bind time.
    target.numTv = Utils.findRequiredViewAsType(source, R.id.activity_register_num_tv, "field 'numTv'", ZuiTextView.class);
    target.macTv = Utils.findRequiredViewAsType(source, R.id.activity_register_mac_tv, "field 'macTv'", ZuiTextView.class);
    target.idTv = Utils.findRequiredViewAsType(source, R.id.activity_register_id_tv, "field 'idTv'", ZuiTextView.class);
    View view;
    // These three views are both stored in fields and made clickable; the description text names
    // both uses for the error message.
    view = Utils.findRequiredView(source, R.id.activity_register_qr_tv, "field 'scanTv' and method 'onClick'");
    target.scanTv = Utils.castView(view, R.id.activity_register_qr_tv, "field 'scanTv'", ZuiTextView.class);
    scanView = view;
    // All listeners forward to the same onClick, which has to tell the buttons apart by the id of
    // the view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_quick_login, "field 'quickLoginTv' and method 'onClick'");
    target.quickLoginTv = Utils.castView(view, R.id.activity_quick_login, "field 'quickLoginTv'", ZuiTextView.class);
    quickLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_verify_code, "field 'verifyCodeTv' and method 'onClick'");
    target.verifyCodeTv = Utils.castView(view, R.id.activity_register_verify_code, "field 'verifyCodeTv'", ZuiTextView.class);
    verifyCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The keypad views only get click listeners; the activity holds no field for them.
    view = Utils.findRequiredView(source, R.id.activity_register_num_1, "method 'onClick'");
    num1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_2, "method 'onClick'");
    num2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_3, "method 'onClick'");
    num3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_4, "method 'onClick'");
    num4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_5, "method 'onClick'");
    num5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_6, "method 'onClick'");
    num6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_7, "method 'onClick'");
    num7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_8, "method 'onClick'");
    num8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_9, "method 'onClick'");
    num9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_0, "method 'onClick'");
    num0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_num_del, "method 'onClick'");
    numDelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // OK is the last view bound; like every other view here, a missing one stops the constructor
    // with an exception.
    view = Utils.findRequiredView(source, R.id.activity_register_num_ok, "method 'onClick'");
    numOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    RegisterActivity target = this.target;
    // A second unbind throws instead of silently doing nothing, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the activity's fields so they no longer point at views after unbinding.
    target.numTv = null;
    target.macTv = null;
    target.idTv = null;
    target.scanTv = null;
    target.quickLoginTv = null;
    target.verifyCodeTv = null;

    // Removing each listener breaks the link from the view to target, since every listener
    // captures target through the constructor's final parameter.
    scanView.setOnClickListener(null);
    scanView = null;
    quickLoginView.setOnClickListener(null);
    quickLoginView = null;
    verifyCodeView.setOnClickListener(null);
    verifyCodeView = null;
    // The keypad views are cleared the same way, so the views and this binding hold no path back
    // to the activity.
    num1View.setOnClickListener(null);
    num1View = null;
    num2View.setOnClickListener(null);
    num2View = null;
    num3View.setOnClickListener(null);
    num3View = null;
    num4View.setOnClickListener(null);
    num4View = null;
    num5View.setOnClickListener(null);
    num5View = null;
    num6View.setOnClickListener(null);
    num6View = null;
    num7View.setOnClickListener(null);
    num7View = null;
    num8View.setOnClickListener(null);
    num8View = null;
    num9View.setOnClickListener(null);
    num9View = null;
    num0View.setOnClickListener(null);
    num0View = null;
    numDelView.setOnClickListener(null);
    numDelView = null;
    // OK is cleared last, after which every view and the activity reference held here are null.
    numOkView.setOnClickListener(null);
    numOkView = null;
  }
}
