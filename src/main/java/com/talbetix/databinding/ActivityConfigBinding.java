/*
 * Binds the views of the activity_config layout to typed fields. Both inflate overloads build the
 * view tree from that layout and pass its root to bind, which finds twenty-five required child
 * views by R.id and stores them, with the root, in a new instance. An instance exists only after
 * every lookup has succeeded, so callers can use any field without null checks. If the layout
 * lacks one of the ids, bind throws instead. Every field is final and is set once, in the private
 * constructor.
 */
package com.talbetix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbetix.R;

/**
 * Implements ViewBinding so that generic code can reach the tree through getRoot. Each public
 * field references a view found under rootView.
 */
public final class ActivityConfigBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind casts the view it receives to FrameLayout, so the layout's
   * outermost element must be a FrameLayout or a subclass of it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button advertButton;

  @NonNull
  public final Button applyProfileButton;

  /**
   * Declared as the appcompat SwitchCompat. If the layout puts a view of an unrelated class under
   * this id, the typed assignment in bind throws ClassCastException rather than returning null.
   */
  @NonNull
  public final SwitchCompat autoStatsSwitch;

  @NonNull
  public final ImageView bgImage;

  @NonNull
  public final Spinner bwSpinner;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final Spinner crSpinner;

  @NonNull
  public final TextView deviceText;

  /**
   * A container whose children are not bound here. Only the LinearLayout itself is found, so any
   * views added to it at run time are reached through this field.
   */
  @NonNull
  public final LinearLayout dynamicFields;

  @NonNull
  public final LinearLayout form;

  @NonNull
  public final EditText freqEdit;

  @NonNull
  public final Space headerSpace;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView logText;

  @NonNull
  public final TextView presetSource;

  @NonNull
  public final Spinner presetSpinner;

  @NonNull
  public final TextView profileText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button saveProfileButton;

  @NonNull
  public final Button saveRebootButton;

  @NonNull
  public final Spinner sfSpinner;

  @NonNull
  public final Button statsButton;

  @NonNull
  public final TextView statsText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final CheckBox syncClockCheck;

  /**
   * Private, so the only way to get an instance is through bind, after all lookups have passed. It
   * stores references and checks nothing itself.
   */
  private ActivityConfigBinding(@NonNull FrameLayout rootView, @NonNull Button advertButton,
      @NonNull Button applyProfileButton, @NonNull SwitchCompat autoStatsSwitch,
      @NonNull ImageView bgImage, @NonNull Spinner bwSpinner, @NonNull Button connectButton,
      @NonNull Spinner crSpinner, @NonNull TextView deviceText,
      @NonNull LinearLayout dynamicFields, @NonNull LinearLayout form, @NonNull EditText freqEdit,
      @NonNull Space headerSpace, @NonNull TextView infoText, @NonNull TextView logText,
      @NonNull TextView presetSource, @NonNull Spinner presetSpinner, @NonNull TextView profileText,
      @NonNull Button saveButton, @NonNull Button saveProfileButton,
      @NonNull Button saveRebootButton, @NonNull Spinner sfSpinner, @NonNull Button statsButton,
      @NonNull TextView statsText, @NonNull TextView statusText,
      @NonNull CheckBox syncClockCheck) {
    this.rootView = rootView;
    this.advertButton = advertButton;
    this.applyProfileButton = applyProfileButton;
    this.autoStatsSwitch = autoStatsSwitch;
    this.bgImage = bgImage;
    this.bwSpinner = bwSpinner;
    this.connectButton = connectButton;
    this.crSpinner = crSpinner;
    this.deviceText = deviceText;
    this.dynamicFields = dynamicFields;
    this.form = form;
    this.freqEdit = freqEdit;
    this.headerSpace = headerSpace;
    this.infoText = infoText;
    this.logText = logText;
    this.presetSource = presetSource;
    this.presetSpinner = presetSpinner;
    this.profileText = profileText;
    this.saveButton = saveButton;
    this.saveProfileButton = saveProfileButton;
    this.saveRebootButton = saveRebootButton;
    this.sfSpinner = sfSpinner;
    this.statsButton = statsButton;
    this.statsText = statsText;
    this.statusText = statusText;
    this.syncClockCheck = syncClockCheck;
  }

  /**
   * Covariant return type: callers get the FrameLayout without a cast, and it is the same object
   * that was handed to bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root gets no layout params from a container and stays
   * detached. The caller must attach getRoot() itself.
   */
  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. attachToRoot
    // is false because inflating with true would return the parent instead of the layout root, and
    // bind would then be searching the wrong view.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly. Attaching happens before bind, so a missing view still throws after the tree has
    // already been added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, not only one from inflate. It throws
   * NullPointerException for a missing id and ClassCastException for a wrong view class or a root
   * that is not a FrameLayout.
   */
  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing breaks out and is reported by id.
    int id;
    // A break leaves this block and skips the return at its end, so control lands on the throw
    // below. Normal completion is only possible through that return.
    missingId: {
      // id is reassigned before every lookup, in field-name order. When a break happens, id
      // therefore names exactly the view that failed, and all earlier views were found.
      id = R.id.advertButton;
      Button advertButton = ViewBindings.findChildViewById(rootView, id);
      if (advertButton == null) {
        break missingId;
      }

      id = R.id.applyProfileButton;
      Button applyProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (applyProfileButton == null) {
        break missingId;
      }

      id = R.id.autoStatsSwitch;
      SwitchCompat autoStatsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoStatsSwitch == null) {
        break missingId;
      }

      id = R.id.bgImage;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.bwSpinner;
      Spinner bwSpinner = ViewBindings.findChildViewById(rootView, id);
      if (bwSpinner == null) {
        break missingId;
      }

      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.crSpinner;
      Spinner crSpinner = ViewBindings.findChildViewById(rootView, id);
      if (crSpinner == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.dynamicFields;
      LinearLayout dynamicFields = ViewBindings.findChildViewById(rootView, id);
      if (dynamicFields == null) {
        break missingId;
      }

      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.freqEdit;
      EditText freqEdit = ViewBindings.findChildViewById(rootView, id);
      if (freqEdit == null) {
        break missingId;
      }

      id = R.id.headerSpace;
      Space headerSpace = ViewBindings.findChildViewById(rootView, id);
      if (headerSpace == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.presetSource;
      TextView presetSource = ViewBindings.findChildViewById(rootView, id);
      if (presetSource == null) {
        break missingId;
      }

      id = R.id.presetSpinner;
      Spinner presetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (presetSpinner == null) {
        break missingId;
      }

      id = R.id.profileText;
      TextView profileText = ViewBindings.findChildViewById(rootView, id);
      if (profileText == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.saveProfileButton;
      Button saveProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (saveProfileButton == null) {
        break missingId;
      }

      id = R.id.saveRebootButton;
      Button saveRebootButton = ViewBindings.findChildViewById(rootView, id);
      if (saveRebootButton == null) {
        break missingId;
      }

      id = R.id.sfSpinner;
      Spinner sfSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sfSpinner == null) {
        break missingId;
      }

      id = R.id.statsButton;
      Button statsButton = ViewBindings.findChildViewById(rootView, id);
      if (statsButton == null) {
        break missingId;
      }

      id = R.id.statsText;
      TextView statsText = ViewBindings.findChildViewById(rootView, id);
      if (statsText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.syncClockCheck;
      CheckBox syncClockCheck = ViewBindings.findChildViewById(rootView, id);
      if (syncClockCheck == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups are non-null. The cast of rootView happens
      // here, after the child checks, so a non-FrameLayout root that has every id fails with
      // ClassCastException instead of the missing-view error.
      return new ActivityConfigBinding((FrameLayout) rootView, advertButton, applyProfileButton,
          autoStatsSwitch, bgImage, bwSpinner, connectButton, crSpinner, deviceText, dynamicFields,
          form, freqEdit, headerSpace, infoText, logText, presetSource, presetSpinner, profileText,
          saveButton, saveProfileButton, saveRebootButton, sfSpinner, statsButton, statsText,
          statusText, syncClockCheck);
    }
    // Example: if freqEdit is absent, the ten lookups before it pass, id equals R.id.freqEdit, and
    // getResourceName returns a name of the form package:id/freqEdit. getResourceName itself
    // throws Resources.NotFoundException if id is not a valid resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
