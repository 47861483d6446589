/*
 * Connects the keyboard dialog's layout widgets to fields on the dialog and sends every widget's
 * click to the dialog's single onClick method. The constructor searches one root view for each
 * resource ID and casts the result to the field's type. It stores the widget on the dialog, keeps
 * an untyped copy here, and attaches a debounced click listener that forwards to target.onClick.
 * unbind undoes this in two passes: it clears the dialog's fields, then detaches each listener
 * through the copies kept here and drops them. unbind works once after a successful construction;
 * a second call finds target already null and throws.
 */
package com.zenvaria.fairy.ui.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;

/**
 * Keeps one View reference per bound widget, 41 in all: contentTv, findTv, delTv, num0 to num9,
 * numA to numZ, spaceTv and localTv. These references exist so unbind can still reach every widget
 * after it has nulled the dialog's own fields.
 */
public class KeyBoardDialog_ViewBinding implements Unbinder {
  /**
   * The dialog whose fields this object filled in. It is non-null from construction until unbind
   * runs. Its being null is the only signal unbind uses to reject a repeated call.
   */
  private KeyBoardDialog target;

  /**
   * The same object as target.contentTv, but typed as View. It is kept here because unbind nulls
   * target.contentTv before it detaches this widget's listener.
   */
  private View contentView;

  /**
   * Mirrors target.findTv in the same way contentView mirrors contentTv.
   */
  private View findView;

  /**
   * Mirrors target.delTv, kept so its listener can be removed after the dialog field is cleared.
   */
  private View delView;

  /**
   * num0View through num9View, and numAView through numZView below, each mirror the dialog field
   * with the matching name, for the same reason as contentView.
   */
  private View num0View;

  private View num1View;

  private View num2View;

  private View num3View;

  private View num4View;

  private View num5View;

  private View num6View;

  private View num7View;

  private View num8View;

  private View num9View;

  private View numAView;

  private View numBView;

  private View numCView;

  private View numDView;

  private View numEView;

  private View numFView;

  private View numGView;

  private View numHView;

  private View numIView;

  private View numJView;

  private View numKView;

  private View numLView;

  private View numMView;

  private View numNView;

  private View numOView;

  private View numPView;

  private View numQView;

  private View numRView;

  private View numSView;

  private View numTView;

  private View numUView;

  private View numVView;

  private View numWView;

  private View numXView;

  private View numYView;

  private View numZView;

  /**
   * spaceView and localView mirror target.spaceTv and target.localTv. They are the last two
   * widgets bound and the last two detached.
   */
  private View spaceView;

  private View localView;

  /**
   * Uses the dialog's own window decor view as the search root. The dialog's layout must already
   * be in that window, otherwise the first required lookup below throws.
   */
  @UiThread
  public KeyBoardDialog_ViewBinding(KeyBoardDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binds all 41 widgets in a fixed order, with source as the root searched for every ID. If a
   * lookup or cast throws partway, the fields and listeners set before it stay in place. No
   * binding object is returned in that case, so nothing can unbind them.
   */
  @UiThread
  public KeyBoardDialog_ViewBinding(final KeyBoardDialog target, View source) {
    this.target = target;

    // Reused for every widget: it holds the found View just long enough to cast it, store it and
    // attach its listener.
    View view;
    // findRequiredView throws IllegalStateException when the ID is not under source, and the
    // message includes this description. A layout missing any key therefore fails at bind time and
    // never leaves a null field behind.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_content_tv, "field 'contentTv' and method 'onClick'");
    // castView throws if the view found under this ID is not an EditText. contentTv is the only
    // widget bound as EditText; every other widget must be a GonTextView.
    target.contentTv = Utils.castView(view, R.id.dialog_keyboard_content_tv, "field 'contentTv'", EditText.class);
    // Saved before the listener is attached so unbind has a non-null reference even after
    // target.contentTv is cleared.
    contentView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click is still being
    // debounced. A fast double tap on this widget therefore reaches onClick once rather than
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every widget forwards here with the clicked view as v, so onClick itself must tell the
        // widgets apart. The listener captures the constructor's final target parameter, not the
        // field. Clearing this.target alone does not release the dialog from this listener; only
        // detaching the listener in unbind does.
        target.onClick(v);
      }
    });
    // The find widget follows the same find, cast, store and listen sequence, but is cast to
    // GonTextView.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_find_tv, "field 'findTv' and method 'onClick'");
    target.findTv = Utils.castView(view, R.id.dialog_keyboard_find_tv, "field 'findTv'", GonTextView.class);
    findView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The delete widget is bound the same way. A missing or mistyped delete widget stops binding
    // here, after contentTv and findTv are already set.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_del_tv, "field 'delTv' and method 'onClick'");
    target.delTv = Utils.castView(view, R.id.dialog_keyboard_del_tv, "field 'delTv'", GonTextView.class);
    delView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The ten widgets num0 to num9 repeat the sequence one by one. Each description names its
    // field, so a failure points at the exact widget rather than the whole keyboard.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num0, "field 'num0' and method 'onClick'");
    target.num0 = Utils.castView(view, R.id.dialog_keyboard_num0, "field 'num0'", GonTextView.class);
    num0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Each key gets its own listener instance, but they all call the same target.onClick, so
    // adding a key here needs no new handler method.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num1, "field 'num1' and method 'onClick'");
    target.num1 = Utils.castView(view, R.id.dialog_keyboard_num1, "field 'num1'", GonTextView.class);
    num1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num2, "field 'num2' and method 'onClick'");
    target.num2 = Utils.castView(view, R.id.dialog_keyboard_num2, "field 'num2'", GonTextView.class);
    num2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num3, "field 'num3' and method 'onClick'");
    target.num3 = Utils.castView(view, R.id.dialog_keyboard_num3, "field 'num3'", GonTextView.class);
    num3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num4, "field 'num4' and method 'onClick'");
    target.num4 = Utils.castView(view, R.id.dialog_keyboard_num4, "field 'num4'", GonTextView.class);
    num4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num5, "field 'num5' and method 'onClick'");
    target.num5 = Utils.castView(view, R.id.dialog_keyboard_num5, "field 'num5'", GonTextView.class);
    num5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num6, "field 'num6' and method 'onClick'");
    target.num6 = Utils.castView(view, R.id.dialog_keyboard_num6, "field 'num6'", GonTextView.class);
    num6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num7, "field 'num7' and method 'onClick'");
    target.num7 = Utils.castView(view, R.id.dialog_keyboard_num7, "field 'num7'", GonTextView.class);
    num7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num8, "field 'num8' and method 'onClick'");
    target.num8 = Utils.castView(view, R.id.dialog_keyboard_num8, "field 'num8'", GonTextView.class);
    num8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_num9, "field 'num9' and method 'onClick'");
    target.num9 = Utils.castView(view, R.id.dialog_keyboard_num9, "field 'num9'", GonTextView.class);
    num9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // numA through numZ follow. The lookup order only matters for which widgets are already bound
    // when a later lookup throws.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numA, "field 'numA' and method 'onClick'");
    target.numA = Utils.castView(view, R.id.dialog_keyboard_numA, "field 'numA'", GonTextView.class);
    numAView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numB, "field 'numB' and method 'onClick'");
    target.numB = Utils.castView(view, R.id.dialog_keyboard_numB, "field 'numB'", GonTextView.class);
    numBView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numC, "field 'numC' and method 'onClick'");
    target.numC = Utils.castView(view, R.id.dialog_keyboard_numC, "field 'numC'", GonTextView.class);
    numCView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numD, "field 'numD' and method 'onClick'");
    target.numD = Utils.castView(view, R.id.dialog_keyboard_numD, "field 'numD'", GonTextView.class);
    numDView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numE, "field 'numE' and method 'onClick'");
    target.numE = Utils.castView(view, R.id.dialog_keyboard_numE, "field 'numE'", GonTextView.class);
    numEView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numF, "field 'numF' and method 'onClick'");
    target.numF = Utils.castView(view, R.id.dialog_keyboard_numF, "field 'numF'", GonTextView.class);
    numFView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numG, "field 'numG' and method 'onClick'");
    target.numG = Utils.castView(view, R.id.dialog_keyboard_numG, "field 'numG'", GonTextView.class);
    numGView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numH, "field 'numH' and method 'onClick'");
    target.numH = Utils.castView(view, R.id.dialog_keyboard_numH, "field 'numH'", GonTextView.class);
    numHView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numI, "field 'numI' and method 'onClick'");
    target.numI = Utils.castView(view, R.id.dialog_keyboard_numI, "field 'numI'", GonTextView.class);
    numIView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numJ, "field 'numJ' and method 'onClick'");
    target.numJ = Utils.castView(view, R.id.dialog_keyboard_numJ, "field 'numJ'", GonTextView.class);
    numJView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numK, "field 'numK' and method 'onClick'");
    target.numK = Utils.castView(view, R.id.dialog_keyboard_numK, "field 'numK'", GonTextView.class);
    numKView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numL, "field 'numL' and method 'onClick'");
    target.numL = Utils.castView(view, R.id.dialog_keyboard_numL, "field 'numL'", GonTextView.class);
    numLView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numM, "field 'numM' and method 'onClick'");
    target.numM = Utils.castView(view, R.id.dialog_keyboard_numM, "field 'numM'", GonTextView.class);
    numMView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numN, "field 'numN' and method 'onClick'");
    target.numN = Utils.castView(view, R.id.dialog_keyboard_numN, "field 'numN'", GonTextView.class);
    numNView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numO, "field 'numO' and method 'onClick'");
    target.numO = Utils.castView(view, R.id.dialog_keyboard_numO, "field 'numO'", GonTextView.class);
    numOView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numP, "field 'numP' and method 'onClick'");
    target.numP = Utils.castView(view, R.id.dialog_keyboard_numP, "field 'numP'", GonTextView.class);
    numPView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numQ, "field 'numQ' and method 'onClick'");
    target.numQ = Utils.castView(view, R.id.dialog_keyboard_numQ, "field 'numQ'", GonTextView.class);
    numQView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numR, "field 'numR' and method 'onClick'");
    target.numR = Utils.castView(view, R.id.dialog_keyboard_numR, "field 'numR'", GonTextView.class);
    numRView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numS, "field 'numS' and method 'onClick'");
    target.numS = Utils.castView(view, R.id.dialog_keyboard_numS, "field 'numS'", GonTextView.class);
    numSView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numT, "field 'numT' and method 'onClick'");
    target.numT = Utils.castView(view, R.id.dialog_keyboard_numT, "field 'numT'", GonTextView.class);
    numTView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numU, "field 'numU' and method 'onClick'");
    target.numU = Utils.castView(view, R.id.dialog_keyboard_numU, "field 'numU'", GonTextView.class);
    numUView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numV, "field 'numV' and method 'onClick'");
    target.numV = Utils.castView(view, R.id.dialog_keyboard_numV, "field 'numV'", GonTextView.class);
    numVView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numW, "field 'numW' and method 'onClick'");
    target.numW = Utils.castView(view, R.id.dialog_keyboard_numW, "field 'numW'", GonTextView.class);
    numWView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numX, "field 'numX' and method 'onClick'");
    target.numX = Utils.castView(view, R.id.dialog_keyboard_numX, "field 'numX'", GonTextView.class);
    numXView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numY, "field 'numY' and method 'onClick'");
    target.numY = Utils.castView(view, R.id.dialog_keyboard_numY, "field 'numY'", GonTextView.class);
    numYView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_numZ, "field 'numZ' and method 'onClick'");
    target.numZ = Utils.castView(view, R.id.dialog_keyboard_numZ, "field 'numZ'", GonTextView.class);
    numZView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The space widget is bound exactly like the keys and shares their onClick.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_space, "field 'spaceTv' and method 'onClick'");
    target.spaceTv = Utils.castView(view, R.id.dialog_keyboard_space, "field 'spaceTv'", GonTextView.class);
    spaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // localTv is bound last. A failure here leaves all 40 earlier widgets bound, with their
    // listeners attached.
    view = Utils.findRequiredView(source, R.id.dialog_keyboard_local, "field 'localTv' and method 'onClick'");
    target.localTv = Utils.castView(view, R.id.dialog_keyboard_local, "field 'localTv'", GonTextView.class);
    localView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Releases what the constructor set up. It first clears the dialog's widget fields, then removes
   * each click listener and drops the copies kept here. Call it at most once; a second call throws
   * IllegalStateException.
   */
  @CallSuper
  @Override
  public void unbind() {
    // A local copy lets the method keep using the dialog after this.target is cleared two steps
    // below.
    KeyBoardDialog target = this.target;
    // target is null only after a previous unbind, so this rejects a second call before it could
    // touch the already-nulled fields.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before any other work, so a repeated call is rejected by the check above.
    this.target = null;

    // Drops the dialog's references to its widgets. Any dialog code that reads these fields after
    // unbind sees null, including onClick if a click were still delivered.
    target.contentTv = null;
    target.findTv = null;
    target.delTv = null;
    target.num0 = null;
    target.num1 = null;
    target.num2 = null;
    target.num3 = null;
    target.num4 = null;
    target.num5 = null;
    target.num6 = null;
    target.num7 = null;
    target.num8 = null;
    target.num9 = null;
    target.numA = null;
    target.numB = null;
    target.numC = null;
    target.numD = null;
    target.numE = null;
    target.numF = null;
    target.numG = null;
    target.numH = null;
    target.numI = null;
    target.numJ = null;
    target.numK = null;
    target.numL = null;
    target.numM = null;
    target.numN = null;
    target.numO = null;
    target.numP = null;
    target.numQ = null;
    target.numR = null;
    target.numS = null;
    target.numT = null;
    target.numU = null;
    target.numV = null;
    target.numW = null;
    target.numX = null;
    target.numY = null;
    target.numZ = null;
    target.spaceTv = null;
    target.localTv = null;

    // Listeners are removed through the copies kept here because the dialog fields were nulled
    // above. Detaching each listener also drops its captured reference to the dialog, which
    // this.target = null alone does not release.
    contentView.setOnClickListener(null);
    contentView = null;
    findView.setOnClickListener(null);
    findView = null;
    delView.setOnClickListener(null);
    delView = null;
    // The digit keys are detached in the same order they were bound, each listener removed before
    // its copy is dropped.
    num0View.setOnClickListener(null);
    num0View = null;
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
    // numAView through numZView are detached the same way. Each setOnClickListener(null) call
    // relies on the field still being non-null, which holds only after a full, successful
    // construction.
    numAView.setOnClickListener(null);
    numAView = null;
    numBView.setOnClickListener(null);
    numBView = null;
    numCView.setOnClickListener(null);
    numCView = null;
    numDView.setOnClickListener(null);
    numDView = null;
    numEView.setOnClickListener(null);
    numEView = null;
    numFView.setOnClickListener(null);
    numFView = null;
    numGView.setOnClickListener(null);
    numGView = null;
    numHView.setOnClickListener(null);
    numHView = null;
    numIView.setOnClickListener(null);
    numIView = null;
    numJView.setOnClickListener(null);
    numJView = null;
    numKView.setOnClickListener(null);
    numKView = null;
    numLView.setOnClickListener(null);
    numLView = null;
    numMView.setOnClickListener(null);
    numMView = null;
    numNView.setOnClickListener(null);
    numNView = null;
    numOView.setOnClickListener(null);
    numOView = null;
    numPView.setOnClickListener(null);
    numPView = null;
    numQView.setOnClickListener(null);
    numQView = null;
    numRView.setOnClickListener(null);
    numRView = null;
    numSView.setOnClickListener(null);
    numSView = null;
    numTView.setOnClickListener(null);
    numTView = null;
    numUView.setOnClickListener(null);
    numUView = null;
    numVView.setOnClickListener(null);
    numVView = null;
    numWView.setOnClickListener(null);
    numWView = null;
    numXView.setOnClickListener(null);
    numXView = null;
    numYView.setOnClickListener(null);
    numYView = null;
    numZView.setOnClickListener(null);
    numZView = null;
    spaceView.setOnClickListener(null);
    spaceView = null;
    // The last widget is detached. After this, this object holds no reference to the dialog or to
    // any of its views.
    localView.setOnClickListener(null);
    localView = null;
  }
}
