/*
 * Runs the launch sequence: a welcome GIF, a fading splash logo, checks for BLE support, an
 * enabled Bluetooth adapter and enabled GPS, then runtime permissions, and finally the terms
 * checkbox or MainActivity. Each stage starts the next through a delayed Handler post or through
 * an activity or permission result. onActivityResult reruns the Bluetooth and GPS check after the
 * enable and settings screens, while the permission results, onActivityResult and onPostResume all
 * lead to showTermsOrProceed. AppPreferences keeps whether the permission request was already made
 * and whether the terms were accepted, so a user who accepted earlier goes straight on to
 * MainActivity.
 */
package com.sydadex.elepho.ble.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.b.a;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.AppPreferences;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.receiver.GpsStateReceiver;
import com.sydadex.elepho.ble.utils.GpsTurnOffListener;

import java.io.IOException;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements GpsTurnOffListener and registers itself with GpsStateReceiver in onCreate, so the
 * receiver can close the GPS prompt.
 */
public class WelcomeScreen extends Activity implements GpsTurnOffListener {
    ImageView termsCheckIcon;
    TextView termsLinkText, acceptText;
    Typeface boldTypeface, regularTypeface;
    /**
     * 0 while the terms box is unchecked, 1 once it is checked; the delayed run in initViews goes
     * on only if it is still 1.
     */
    int termsState = 0;
    private AppPreferences appPreferences;
    private BluetoothAdapter bluetoothAdapter;
    private RelativeLayout rootLayout;
    private Animation fadeInAnimation;
    private GifImageView splashGif;
    private android.support.v7.app.d gpsDialog;
    /**
     * Set by the Grant button of the settings prompt before it opens the app details screen;
     * cleared once storage and location are both granted.
     */
    private boolean returnedFromSettings = false;
    /**
     * Passed to startActivityForResult for the enable-Bluetooth and GPS-settings screens.
     */
    public final int requestEnableBle = 1, requestEnableGps = 2;
    private boolean permissionsChecked = false;
    private boolean bluetoothChecked = false;
    private boolean gpsChecked = false;
    private boolean splashDone = false;
    /**
     * Hold the 3000 ms post that leads from a passed GPS check to requestPermissions.
     */
    private Handler handler;
    private Runnable gpsCheckRunnable;

    /**
     * Called from the GIF listener set in onCreate. Hides the GIF, uses the splash logo as the
     * background and fades the root layout in. When the fade ends it shows the welcome text and,
     * 1500 ms later, builds the terms views and starts the Bluetooth and GPS checks.
     */
    private void playSplashAnimation() {
        splashGif.setVisibility(View.GONE);
        rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        fadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.fadein);
        rootLayout.setBackgroundResource(R.drawable.splash_logo);
        rootLayout.startAnimation(fadeInAnimation);
        fadeInAnimation.start();
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.tv_welcome).setVisibility(View.VISIBLE);

                Handler progressBarHandler = new Handler();
                progressBarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                        checkBluetoothAndGps();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        // Registers this screen so that gpsTurnOff can close the GPS prompt.
        GpsStateReceiver.setGpsListener(this);
        splashGif = (GifImageView) findViewById(R.id.img_animation);
        appPreferences = AppController.getAppPreferences();
        rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        // White while the GIF plays; playSplashAnimation swaps in the logo.
        rootLayout.setBackgroundResource(R.color.white);

        // Play the welcome GIF once, then fade in the splash logo.
        pl.droidsonroids.gif.b gifFromResource = null;
        try {
            gifFromResource = new pl.droidsonroids.gif.b(getResources(), R.drawable.welcome_animation);
            gifFromResource.a(1);
            gifFromResource.a(new pl.droidsonroids.gif.a() {
                @Override
                public void a(int currentLoop) {
                    playSplashAnimation();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
        splashGif.setImageDrawable(gifFromResource);
    }

    /**
     * When storage, fine location and camera are all granted, goes straight to showTermsOrProceed.
     * Otherwise it makes a system request or shows a Grant/Cancel prompt, and the answers come
     * back through onRequestPermissionsResult, onActivityResult or onPostResume.
     */
    private void requestPermissions() {
        if (a.a((Context) this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || a.a((Context) this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || a.a((Context) this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only storage and location decide this branch; camera counts only in the outer test.
            if (!a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !a.a(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The flag is unset on the first pass, so all three permissions are requested
                // together. It is set further down, so any later pass through this branch opens
                // the settings prompt instead.
                if (!appPreferences.isPermissionRationaleShown()) {
                    a.a(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 100);
                } else {
                    // Permissions were denied permanently: send the user to the app settings.
                    android.support.v7.app.d.a builder = new android.support.v7.app.d.a(WelcomeScreen.this);
                    builder.a("Permissions");
                    builder.b("This app needs storage and location permission.");
                    builder.a("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // Lets onPostResume and onActivityResult continue the flow after the
                            // user comes back from the app details screen.
                            returnedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 sends the return to the permission check in
                            // onActivityResult instead of to checkBluetoothAndGps.
                            startActivityForResult(intent, 101);
                        }
                    });
                    builder.b("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // Cancel runs the whole check again, so another prompt or request
                            // follows while any of the three permissions is still missing.
                            requestPermissions();
                        }
                    });
                    builder.c();
                }
            } else {
                android.support.v7.app.d.a builder = new android.support.v7.app.d.a(WelcomeScreen.this);
                builder.a("Permissions");
                builder.b("This app needs storage and location permission.");
                builder.a("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Camera is left out of this request, which reuses code 100.
                        a.a(WelcomeScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                100);
                    }
                });
                builder.b("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        requestPermissions();
                    }
                });
                builder.c();
            }
            // Set after either prompt or the first request, so the all-three request on first run
            // happens at most once per stored preferences.
            appPreferences.setPermissionRationaleShown(true);
        } else {
            showTermsOrProceed();
        }
    }

    /**
     * With the terms already accepted, hides the terms body and opens MainActivity after 1500 ms,
     * finishing this screen with no transition animation. Otherwise it shows the terms body and
     * waits for the checkbox handler from initViews.
     */
    private void showTermsOrProceed() {
        if (appPreferences.isTermsAccepted()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    startActivity(new Intent(WelcomeScreen.this, MainActivity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            }, 1500);
            findViewById(R.id.ll_terms_condition_body).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_terms_condition_body).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops with a toast if the device lacks BLE or has no adapter. GPS is checked only once
     * Bluetooth is on, and the result is recorded in GpsStateReceiver.gpsEnabled before the prompt
     * or the delayed permission step.
     */
    private synchronized void checkBluetoothAndGps() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // Any return from this screen, allowed or declined, reruns this method through
                    // onActivityResult, so a declined request is shown again.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestEnableBle);
                } else {
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsDisabledDialog();
                        GpsStateReceiver.gpsEnabled = false;
                    } else {
                        GpsStateReceiver.gpsEnabled = true;
                        // After 3000 ms the permission step starts, and the welcome text, already
                        // shown by playSplashAnimation, is set visible again.
                        gpsCheckRunnable = new Runnable() {
                            @Override
                            public void run() {
                                requestPermissions();
                                findViewById(R.id.tv_welcome).setVisibility(View.VISIBLE);
                            }
                        };
                        handler = new Handler();
                        handler.postDelayed(gpsCheckRunnable, 3000);
                    }
                }
            }
        }
    }

    /**
     * The built prompt is kept in gpsDialog so that its settings button and gpsTurnOff can dismiss
     * it.
     */
    private void showGpsDisabledDialog() {
        android.support.v7.app.d.a builder =
                new android.support.v7.app.d.a(this);
        builder.b("GPS is disabled in your device. Would you like to enable it?")
                .a(false)
                .a("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Dismissed before leaving, because the return reruns
                                // checkBluetoothAndGps, which builds a fresh prompt if GPS is
                                // still off.
                                if (gpsDialog != null) {
                                    if (gpsDialog.isShowing()) gpsDialog.dismiss();
                                }
                                startActivityForResult(callGPSSettingIntent, requestEnableGps);
                            }
                        });
        gpsDialog = builder.b();
        gpsDialog.show();
    }

    /**
     * Called from playSplashAnimation. Loads the two asset fonts, underlines the terms link and
     * sets the checkbox and link handlers; showTermsOrProceed decides whether the terms body
     * holding these views is shown.
     */
    public void initViews() {
        boldTypeface = Typeface.createFromAsset(getAssets(), "bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "regular.ttf");
        termsCheckIcon = (ImageView) findViewById(R.id.chk_terms_and_conditions);
        termsLinkText = (TextView) findViewById(R.id.t_and_c);
        acceptText = (TextView) findViewById(R.id.txt_accept);
        // OR-ing in the underline flag keeps the paint flags the view already has.
        termsLinkText.setPaintFlags(termsLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        acceptText.setTypeface(regularTypeface);
        termsLinkText.setTypeface(boldTypeface);

        // Checking the box accepts the terms and moves on after a short delay, unless unchecked meanwhile.
        termsCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (termsState == 0) {
                    termsCheckIcon.setImageResource(R.drawable.checked);
                    termsState = 1;
                    // Unchecking within 1000 ms sets termsState back to 0, so this run does
                    // nothing; after a recheck, the earlier run finds the screen finishing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (termsState == 1 && !isFinishing()) {
                                // Storing acceptance makes showTermsOrProceed skip the checkbox on
                                // later launches.
                                appPreferences.setTermsAccepted(true);
                                Intent termsIntent = new Intent(WelcomeScreen.this, MainActivity.class);
                                startActivity(termsIntent);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        }
                    }, 1000);
                } else {
                    termsCheckIcon.setImageResource(R.drawable.unchecked);
                    termsState = 0;
                }
            }
        });
        termsLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // TermsOfUse opens on top and this screen stays in the back stack, so the checkbox
                // is still there when the user returns.
                Intent intent = new Intent(WelcomeScreen.this, TermsOfUse.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void gpsTurnOff() {
        if (gpsDialog != null) if (gpsDialog.isShowing()) gpsDialog.dismiss();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 is the app details screen opened from the permission prompt; every other code, such
        // as requestEnableBle or requestEnableGps, reruns the Bluetooth and GPS check.
        if (requestCode == 101) {
            // Camera is not required here; storage and location are enough to move on.
            if (a.a((Context) this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && a.a((Context) this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Cleared so onPostResume, which follows, does not go on a second time.
                returnedFromSettings = false;
                showTermsOrProceed();
            }
        } else {
            checkBluetoothAndGps();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (returnedFromSettings) {
            if (a.a((Context) this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && a.a((Context) this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                returnedFromSettings = false;
                showTermsOrProceed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both request arrays put storage first and location second, so only the first two results
        // are read; results of GRANTED then DENIED, for example, fall through to the branches
        // below.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showTermsOrProceed();
            } else if (a.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && a.a(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                android.support.v7.app.d.a builder = new android.support.v7.app.d.a(WelcomeScreen.this);
                builder.a("Permissions");
                builder.b("This app needs storage and location permission");
                builder.a("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        a.a(WelcomeScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                100);
                    }
                });
                builder.b("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        requestPermissions();
                    }
                });
                builder.c();
            } else {
                // Denied for good: requestPermissions offers the app settings instead.
                requestPermissions();
            }

        }
    }
}
