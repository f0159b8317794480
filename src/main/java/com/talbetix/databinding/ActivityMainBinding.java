/*
 * Binds the views of the activity_main layout to typed fields. Each inflate overload builds the
 * view tree and hands its root to bind, which finds fifteen required child views by R.id and
 * passes them, with the root, to the private constructor. An instance therefore exists only when
 * every field is non-null, and a layout missing an id makes bind throw, with that id's resource
 * name in the message.
 */
package com.talbetix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbetix.R;

/**
 * Exposes the root through ViewBinding.getRoot, with each public final field pointing at a view
 * under that root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The tree's top view. bind casts it to FrameLayout, which fixes the layout's outermost element
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Spinner baudSpinner;

  @NonNull
  public final ImageView bgImage;

  @NonNull
  public final Spinner boardSpinner;

  @NonNull
  public final Button configButton;

  @NonNull
  public final Spinner deviceSpinner;

  @NonNull
  public final CheckBox eraseCheck;

  @NonNull
  public final TextView firmwareText;

  @NonNull
  public final Button flashButton;

  @NonNull
  public final Space headerSpace;

  @NonNull
  public final TextView logText;

  @NonNull
  public final Spinner offsetSpinner;

  @NonNull
  public final Button pickButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so instances come only from bind once all fifteen views are found. It assigns fields
   * without checking them.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Spinner baudSpinner,
      @NonNull ImageView bgImage, @NonNull Spinner boardSpinner, @NonNull Button configButton,
      @NonNull Spinner deviceSpinner, @NonNull CheckBox eraseCheck, @NonNull TextView firmwareText,
      @NonNull Button flashButton, @NonNull Space headerSpace, @NonNull TextView logText,
      @NonNull Spinner offsetSpinner, @NonNull Button pickButton,
      @NonNull ProgressBar progressBar, @NonNull Button refreshButton,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.baudSpinner = baudSpinner;
    this.bgImage = bgImage;
    this.boardSpinner = boardSpinner;
    this.configButton = configButton;
    this.deviceSpinner = deviceSpinner;
    this.eraseCheck = eraseCheck;
    this.firmwareText = firmwareText;
    this.flashButton = flashButton;
    this.headerSpace = headerSpace;
    this.logText = logText;
    this.offsetSpinner = offsetSpinner;
    this.pickButton = pickButton;
    this.progressBar = progressBar;
    this.refreshButton = refreshButton;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached tree whose root has no parent-derived layout params. The caller is
   * responsible for attaching getRoot().
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root and not the parent, while
    // the parent still supplies layout params. Attaching is then done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Requires a non-null parent when attachToParent is true. The view is added before bind runs,
    // so a bind failure leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException for the first id not found under rootView, and ClassCastException
   * when a view has an incompatible class or the root is not a FrameLayout.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing breaks out and is reported by id.
    int id;
    missingId: {
      // Each lookup first stores its id, so that a break leaves id naming the failing view. Views
      // are checked in field-name order, from baudSpinner to statusText.
      id = R.id.baudSpinner;
      Spinner baudSpinner = ViewBindings.findChildViewById(rootView, id);
      if (baudSpinner == null) {
        break missingId;
      }

      id = R.id.bgImage;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.boardSpinner;
      Spinner boardSpinner = ViewBindings.findChildViewById(rootView, id);
      if (boardSpinner == null) {
        break missingId;
      }

      id = R.id.configButton;
      Button configButton = ViewBindings.findChildViewById(rootView, id);
      if (configButton == null) {
        break missingId;
      }

      id = R.id.deviceSpinner;
      Spinner deviceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (deviceSpinner == null) {
        break missingId;
      }

      id = R.id.eraseCheck;
      CheckBox eraseCheck = ViewBindings.findChildViewById(rootView, id);
      if (eraseCheck == null) {
        break missingId;
      }

      id = R.id.firmwareText;
      TextView firmwareText = ViewBindings.findChildViewById(rootView, id);
      if (firmwareText == null) {
        break missingId;
      }

      id = R.id.flashButton;
      Button flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.headerSpace;
      Space headerSpace = ViewBindings.findChildViewById(rootView, id);
      if (headerSpace == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.offsetSpinner;
      Spinner offsetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (offsetSpinner == null) {
        break missingId;
      }

      id = R.id.pickButton;
      Button pickButton = ViewBindings.findChildViewById(rootView, id);
      if (pickButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when no break fired, so every argument is non-null. The FrameLayout cast is
      // applied here, after the child lookups.
      return new ActivityMainBinding((FrameLayout) rootView, baudSpinner, bgImage, boardSpinner,
          configButton, deviceSpinner, eraseCheck, firmwareText, flashButton, headerSpace, logText,
          offsetSpinner, pickButton, progressBar, refreshButton, statusText);
    }
    // Example: if offsetSpinner is missing, the ten earlier lookups succeed, id holds
    // R.id.offsetSpinner, and the message ends with its name in package:id/offsetSpinner form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
