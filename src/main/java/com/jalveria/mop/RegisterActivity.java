package com.jalveria.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handling the initial registration step for MOP.
 */
public class RegisterActivity extends Activity implements ResponseCallback
{
    // EditText fields for Server URL
    private EditText addressPart1;
    private EditText addressPart2;
    private EditText addressPart3;
    private EditText addressPart4;
    private EditText portField;

    // EditText fields for Access Code
    private EditText accessCodePart1;
    private EditText accessCodePart2;
    private EditText accessCodePart3;

    // View for progress dialog
    private ProgressBar progressBar;

    private UIKoneLabel serverAddressLabel;
    private UIKoneLabel serverPortLabel;
    private UIKoneLabel mopIdLabel;
    private ImageButton confirmButton;
    private View disableTouchOverlay;

    // Position offsets for animating input fields
    private int offsetSmall = 0;
    private int offsetMedium = 0;
    private int offsetLarge = 0;

    /**
     * Set on the first focus of the port field; nothing in this class clears it.
     */
    private boolean portHintShown = false;
    private String serverUrl = "";
    /**
     * The three access code parts joined, e.g. "123" + "456" + "789" gives "123456789".
     */
    private String accessCode = "";
    /**
     * A new site is created for each confirmed attempt. A failed version range check removes it;
     * the credentials reply adds it to the site data.
     */
    private Site site = null;
    private boolean finishing = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // If back button is pressed and there's already at least one site,
            // select the first site before closing.
            case KeyEvent.KEYCODE_BACK:
                // If at least one Site is saved on the device
                if (MOPApplication.getSiteData().getSiteCount() > 0)
                {
                    // Select first site and it's location
                    MOPApplication.getSiteData().selectFirstSiteLocation();
                }

                // Set before finish so that replies still pending no longer open ErrorActivity.
                finishing = true;
                // Close the registration activity
                RegisterActivity.this.finish();
                // Consumed, so the default back handling does not run as well.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * TextWatcher for handling validation and proper focus change for the access code text fields.
     */
    private final TextWatcher accessCodeTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s.length() > 0)
            {
                // A full three-character part moves focus on. The third part has no next field and
                // keeps focus.
                if (s.length() == 3)
                {
                    if (accessCodePart1.isFocused())
                    {
                        accessCodePart2.requestFocus();
                    }
                    else if (accessCodePart2.isFocused())
                    {
                        accessCodePart3.requestFocus();
                    }
                }
            }

            // Check whether the form is valid or not
            isFormValid();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Check whether the form is valid or not
            isFormValid();
        }
    };

    /**
     * Listener for handling the backspace key press properly.
     */
    private final View.OnKeyListener backspaceListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Check if backspace is pressed
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Server address input fields
                if (addressPart1.isFocused())
                {
                    addressPart1.setTextColor(Color.WHITE);
                    // The first field has no field before it, so returning false lets the normal
                    // deletion run.
                    return false;
                }
                else if (addressPart2.isFocused() && addressPart2.length() == 0)
                {
                    // An empty field hands focus back to the previous one and deletes that field's
                    // last character, so one backspace crosses the gap between fields.
                    addressPart1.requestFocus();
                    addressPart1.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (addressPart1.length() > 0)
                    {
                        addressPart1.setText(addressPart1.getText().subSequence(0, addressPart1.length() - 1));
                        addressPart1.setSelection(addressPart1.length());
                    }
                }
                else if (addressPart3.isFocused() && addressPart3.length() == 0)
                {
                    addressPart2.requestFocus();
                    addressPart2.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (addressPart2.length() > 0)
                    {
                        addressPart2.setText(addressPart2.getText().subSequence(0, addressPart2.length() - 1));
                        addressPart2.setSelection(addressPart2.length());
                    }
                }
                else if (addressPart4.isFocused() && addressPart4.length() == 0)
                {
                    addressPart3.requestFocus();
                    addressPart3.setTextColor(Color.WHITE);
                    addressPart4.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (addressPart3.length() > 0)
                    {
                        addressPart3.setText(addressPart3.getText().subSequence(0, addressPart3.length() - 1));
                        addressPart3.setSelection(addressPart3.length());
                    }
                }
                else if (portField.isFocused() && portField.length() == 0)
                {
                    addressPart4.requestFocus();
                    portField.setTextColor(Color.WHITE);
                    addressPart4.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (addressPart4.length() > 0)
                    {
                        addressPart4.setText(addressPart4.getText().subSequence(0, addressPart4.length() - 1));
                        addressPart4.setSelection(addressPart4.length());
                    }
                }

                // Access code input fields
                else if (accessCodePart1.isFocused() && accessCodePart1.length() == 0)
                {
                    // Backspace from the first access code field steps back into the port field,
                    // across the two groups.
                    portField.requestFocus();
                    portField.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (portField.length() > 0)
                    {
                        portField.setText(portField.getText().subSequence(0, portField.length() - 1));
                        portField.setSelection(portField.length());
                    }
                }
                else if (accessCodePart2.isFocused() && accessCodePart2.length() == 0)
                {
                    accessCodePart1.requestFocus();
                    accessCodePart1.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (accessCodePart1.length() > 0)
                    {
                        accessCodePart1.setText(accessCodePart1.getText().subSequence(0, accessCodePart1.length() - 1));
                        accessCodePart1.setSelection(accessCodePart1.length());
                    }
                }
                else if (accessCodePart3.isFocused() && accessCodePart3.length() == 0)
                {
                    accessCodePart2.requestFocus();
                    accessCodePart2.setTextColor(Color.WHITE);

                    // Remove the last character of the focused input field
                    if (accessCodePart2.length() > 0)
                    {
                        accessCodePart2.setText(accessCodePart2.getText().subSequence(0, accessCodePart2.length() - 1));
                        accessCodePart2.setSelection(accessCodePart2.length());
                    }
                }
                else
                {
                    // A field that still holds text deletes normally.
                    return false;
                }

                // The deletion has already been done here, so the event is consumed.
                return true;
            }
            else
            {
                return false;
            }
        }
    };

    /**
     * Listener for handling on focus changes for properly move labels beside text fields
     * when the user touches the text fields
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            int length = 0;

            if (v.getId() == addressPart1.getId() || v.getId() == addressPart2.getId() || v.getId() == addressPart3.getId() || v.getId() == addressPart4.getId())
            {
                length = addressPart1.getText().length();
                if (hasFocus)
                {
                    // A length is never negative, so every focus gain raises the label.
                    if (length >= 0 || !serverAddressLabel.getAnimateState())
                    {
                        serverAddressLabel.startAnimation(false);
                    }
                }
                else
                {
                    // The four address fields share one label, which drops back only when all four
                    // are empty.
                    if (length == 0 && addressPart2.getText().length() == 0 && addressPart3.getText().length() == 0
                            && addressPart4.getText().length() == 0 && serverAddressLabel.getAnimateState())
                    {
                        serverAddressLabel.stopAnimation();
                    }
                }
            }
            else if (v.getId() == portField.getId())
            {
                length = portField.getText().length();
                if (hasFocus)
                {
                    if (length >= 0 || !serverPortLabel.getAnimateState())
                    {
                        serverPortLabel.startAnimation(false);
                        // Show the hint on the focused area
                        portField.setHint(R.string.registration_port_hint);
                        portHintShown = true;
                    }
                }
                else
                {
                    if (length == 0 && serverPortLabel.getAnimateState())
                    {
                        if (!portHintShown)
                        {
                            serverPortLabel.stopAnimation();
                            // Hide the hint text that is over the label when user
                            // touches the focused area
                            portField.setHint("");
                        }
                    }
                }
            }
            else if (v.getId() == accessCodePart1.getId() || v.getId() == accessCodePart2.getId() || v.getId() == accessCodePart3.getId())
            {
                length = accessCodePart1.getText().length();
                if (hasFocus)
                {
                    // The first access code field stays in place. The other two slide out to 15%
                    // and 30% of the screen width.
                    accessCodePart2.animate().setDuration(1000).translationX(offsetSmall);
                    accessCodePart3.animate().setDuration(1000).translationX(offsetMedium);
                    if (length >= 0 || !mopIdLabel.getAnimateState())
                    {
                        mopIdLabel.startAnimation(false);
                    }
                }
                else
                {
                    if (accessCodePart1.getText().length() == 0 && accessCodePart2.getText().length() == 0 && accessCodePart3.getText().length() == 0
                            && mopIdLabel.getAnimateState())
                    {
                        mopIdLabel.stopAnimation();
                    }
                }
            }
        }
    };

    /**
     * TextWatcher for handling validation and proper focus change for the server address text fields.
     */
    private final TextWatcher addressTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s.length() > 0)
            {
                // Three digits or a typed dot ends an octet. The dot itself is removed again in
                // afterTextChanged.
                if (s.length() == 3 || s.charAt(s.length() - 1) == '.')
                {
                    if (addressPart1.isFocused())
                    {
                        if (isValidIpOctet(addressPart1.getText().toString()) == true)
                        {
                            addressPart1.setTextColor(Color.WHITE);
                            addressPart2.requestFocus();
                        }
                        else
                        {
                            markFieldInvalid(addressPart1);
                        }
                    }
                    else if (addressPart2.isFocused())
                    {
                        if (isValidIpOctet(addressPart2.getText().toString()) == true)
                        {
                            addressPart2.setTextColor(Color.WHITE);
                            addressPart3.requestFocus();
                        }
                        else
                        {
                            markFieldInvalid(addressPart2);
                        }
                    }
                    else if (addressPart3.isFocused())
                    {
                        if (isValidIpOctet(addressPart3.getText().toString()) == true)
                        {
                            addressPart3.setTextColor(Color.WHITE);
                            addressPart4.requestFocus();
                        }
                        else
                        {
                            markFieldInvalid(addressPart3);
                        }
                    }
                    else if (addressPart4.isFocused())
                    {
                        if (isValidIpOctet(addressPart4.getText().toString()) == true)
                        {
                            addressPart4.setTextColor(Color.WHITE);
                            portField.requestFocus();
                        }
                        else
                        {
                            markFieldInvalid(addressPart4);
                        }

                        // Focus moves on to the port even when the last octet is invalid; the red
                        // text stays as the only marker.
                        portField.requestFocus();
                    }
                }

                // This is for the port field
                if (s.length() == 5 && portField.isFocused())
                {
                    // Only a five-character entry gets here; shorter ports never move focus on
                    // their own.
                    if (isValidPort(portField.getText().toString()) == true)
                    {
                        portField.setTextColor(Color.WHITE);
                        accessCodePart1.requestFocus();
                    }
                    else
                    {
                        markFieldInvalid(portField);
                        portField.requestFocus();
                        // "70000" fails the 65535 limit and keeps the focus in the port field.
                        showToast(getResources().getString(R.string.port_range));
                    }
                }
            }

            // Check whether the form is valid or not
            isFormValid();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // This watcher also serves the port field, so a dot is stripped from the port too.
            if (s.length() > 0)
            {
                if (s.charAt(s.length() - 1) == '.')
                {
                    // Changing the Editable here makes the watcher run again with the dot gone, so
                    // a dot never stays in a field.
                    s.delete(s.length() - 1, s.length());
                }
            }

            // For validation
            // Manage if IP address is correct
            if (addressPart1.isFocused())
            {
                if (isValidIpOctet(addressPart1.getText().toString()) == false)
                {
                    markFieldInvalid(addressPart1);
                }
                else
                {
                    addressPart1.setTextColor(Color.WHITE);
                }
            }
            else if (addressPart2.isFocused())
            {
                if (isValidIpOctet(addressPart2.getText().toString()) == false)
                {
                    markFieldInvalid(addressPart2);
                }
                else
                {
                    addressPart2.setTextColor(Color.WHITE);
                }
            }
            else if (addressPart3.isFocused())
            {
                if (isValidIpOctet(addressPart3.getText().toString()) == false)
                {
                    markFieldInvalid(addressPart3);
                }
                else
                {
                    addressPart3.setTextColor(Color.WHITE);
                }
            }
            else if (addressPart4.isFocused())
            {
                if (isValidIpOctet(addressPart4.getText().toString()) == false)
                {
                    markFieldInvalid(addressPart4);
                }
                else
                {
                    addressPart4.setTextColor(Color.WHITE);
                }
            }
            else if (portField.isFocused())
            {
                if (isValidPort(portField.getText().toString()) == false)
                {
                    markFieldInvalid(portField);
                }
                else
                {
                    portField.setTextColor(Color.WHITE);
                }
            }

            // Check whether the form is valid or not
            isFormValid();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lock the screen orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_register);

        // Show the soft keyboard when registration view becomes visible to the user
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Set success text as invisible
        findViewById(R.id.successText).setVisibility(View.INVISIBLE);

        // Set up the confirm button for disabled state initially
        confirmButton = (ImageButton)findViewById(R.id.confirmButton);
        // The same dim, disabled look that isFormValid gives an invalid form.
        confirmButton.setAlpha(0.3f);
        confirmButton.setEnabled(false);

        // Get the registration labels
        serverAddressLabel = (UIKoneLabel)findViewById(R.id.serverAddressLabel);

        // Get the registration fields for Server URL
        addressPart1 = (EditText)findViewById(R.id.serverAddress1);
        addressPart2 = (EditText)findViewById(R.id.serverAddress2);
        addressPart3 = (EditText)findViewById(R.id.serverAddress3);
        addressPart4 = (EditText)findViewById(R.id.serverAddress4);
        portField = (EditText)findViewById(R.id.serverPort);

        // Get the registration fields for Access Code
        accessCodePart1 = (EditText)findViewById(R.id.accessCode1);
        accessCodePart2 = (EditText)findViewById(R.id.accessCode2);
        accessCodePart3 = (EditText)findViewById(R.id.accessCode3);

        // Get the labels for Port and Access Code
        serverPortLabel = (UIKoneLabel)findViewById(R.id.serverPortLabel);
        mopIdLabel = (UIKoneLabel)findViewById(R.id.mopIdLabel);

        // Add on focus change listeners
        addressPart1.setOnFocusChangeListener(focusChangeListener);
        addressPart2.setOnFocusChangeListener(focusChangeListener);
        addressPart3.setOnFocusChangeListener(focusChangeListener);
        addressPart4.setOnFocusChangeListener(focusChangeListener);
        portField.setOnFocusChangeListener(focusChangeListener);
        accessCodePart1.setOnFocusChangeListener(focusChangeListener);
        accessCodePart2.setOnFocusChangeListener(focusChangeListener);
        accessCodePart3.setOnFocusChangeListener(focusChangeListener);

        // Add text changed listeners for the move of focus from fields to another
        accessCodePart1.addTextChangedListener(accessCodeTextWatcher);
        accessCodePart2.addTextChangedListener(accessCodeTextWatcher);
        accessCodePart3.addTextChangedListener(accessCodeTextWatcher);

        // Add text changed listeners for the move of focus from fields to another
        addressPart1.addTextChangedListener(addressTextWatcher);
        addressPart2.addTextChangedListener(addressTextWatcher);
        addressPart3.addTextChangedListener(addressTextWatcher);
        addressPart4.addTextChangedListener(addressTextWatcher);
        portField.addTextChangedListener(addressTextWatcher);

        // Add a key listener for the backspace key presses
        addressPart1.setOnKeyListener(backspaceListener);
        addressPart2.setOnKeyListener(backspaceListener);
        addressPart3.setOnKeyListener(backspaceListener);
        addressPart4.setOnKeyListener(backspaceListener);
        portField.setOnKeyListener(backspaceListener);
        accessCodePart1.setOnKeyListener(backspaceListener);
        accessCodePart2.setOnKeyListener(backspaceListener);
        accessCodePart3.setOnKeyListener(backspaceListener);

        // Initially, make progress bar invisible
        progressBar = (ProgressBar)findViewById(R.id.activityView);
        progressBar.setVisibility(View.INVISIBLE);

        // Set next focus property to port and access code fields
        portField.setNextFocusForwardId(R.id.accessCode1);
        accessCodePart1.setNextFocusForwardId(R.id.accessCode2);
        accessCodePart2.setNextFocusForwardId(R.id.accessCode3);

        // Initialize the "disable touch" overlay for preventing user interaction
        // when waiting for registration response for the server.
        disableTouchOverlay = findViewById(R.id.disableTouch);

        // Calculate the offsets for the different animated fields
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // On a screen 1080 px wide the offsets are 162, 324 and 486 px.
        offsetSmall = (int)(0.15f * displayWidth);
        offsetMedium = (int)(0.3f * displayWidth);
        offsetLarge = (int)(0.45f * displayWidth);

        // Stop ConnectivityMonitoring Service
        MOPApplication.getInstance().stopConnectivityMonitoring();

        // Needs the offsets computed above; run earlier, every translation would be zero.
        animateFieldsIn();

        // Report registration view to analytics
        AnalyticsTracker.trackCurrentPage("Registration View");

        // Set listener for Done button on soft keyboard
        accessCodePart3.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the last field submits only a valid form. Returning false otherwise
                // leaves the key to the IME's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (isFormValid())
                    {
                        confirmRegisterClick(confirmButton);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        });
    }

    // Check if the given octet is a valid IP address octet
    private boolean isValidIpOctet(String octet)
    {
        // An empty part counts as valid here; callers check for empty parts themselves.
        if (octet.length() > 0)
        {
            // Trim the octet string if it has a dot sign included
            if (octet.charAt(octet.length() - 1) == '.')
            {
                octet = octet.substring(0, (octet.length() - 1));
            }

            // pattern for validating the given IP address octet
            Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            // match the given pattern
            Matcher matcher = pattern.matcher(octet);
            // Accepts 0 to 255 in up to three digits, leading zeros included. "7", "07", "007" and
            // "255" match; "256" and "0007" do not. Each failing call also shows a toast and plays
            // the error sound.
            if (matcher.matches() == false)
            {
                // show notification to invalid IP address range
                showToast(getResources().getString(R.string.ip_range));
                return false;
            }
        }

        return true;
    }

    // Check if the given port is a non-empty valid port
    private boolean isValidPort(String port)
    {
        // Empty input fails here, while isFormValid accepts an empty port and confirmRegisterClick
        // then uses 8080. Leading zeros pass, so "00080" is accepted. A typed dot, which
        // afterTextChanged removes, is not counted.
        port = port.replace(".", "");
        return port.length() > 0 && Integer.parseInt(port) <= 65535;
    }

    /**
     * This method is called when pressing the Accept button on the user interface.
     * @param v
     */
    public void confirmRegisterClick(View v)
    {
        // Trigger device's notification sound from res/raw folder
        AppHelper.playNotificationSound(R.raw.click, v.getContext());

        // Dim the button while the registration is processed
        v.setAlpha(0.3f);
        // onError stays silent while finishing is set, so it is cleared here to let errors from
        // this attempt through.
        finishing = false;

        // Proceed only when all address and access code fields are filled
        if (addressPart1.length() > 0 && addressPart2.length() > 0 &&
                addressPart3.length() > 0 && addressPart4.length() > 0 && accessCodePart1.length() > 0 &&
                accessCodePart2.length() > 0 && accessCodePart3.length() > 0)
        {
            // Hide keyboard when the registration button is pressed
            hideKeyboard();

            // Initially disable the confirm button to prevent the user from pressing it twice
            v.setEnabled(false);

            // Check if user has given the port
            String port;
            if (portField.length() == 0)
            {
                // If user hasn't introduced a port, use the default value 8080
                port = "8080";
            }
            else
            {
                port = portField.getText().toString();
            }

            // Create a new site
            site = MOPApplication.getSiteData().createNewSite();

            // Show progress bar to let user know an issue is in process
            progressBar.setVisibility(View.VISIBLE);

            // Create a server url based on the input address parts
            // This RegEx trims all preceding zeroes
            String serverAddress =
                    addressPart1.getText().toString().replaceFirst("^0+(?!$)", "") + "." +
                            addressPart2.getText().toString().replaceFirst("^0+(?!$)", "") + "." +
                            addressPart3.getText().toString().replaceFirst("^0+(?!$)", "") + "." +
                            addressPart4.getText().toString().replaceFirst("^0+(?!$)", "");


            // Get the device access code
            accessCode = accessCodePart1.getText().toString() +
                    accessCodePart2.getText().toString() + accessCodePart3.getText().toString();

            // Disable input field cursor to prevent user from pasting the text
            accessCodePart3.setCursorVisible(false);
            // Disable user touches to prevent multiple button presses
            disableTouchOverlay.setVisibility(View.VISIBLE);
            // Consume all touches on the overlay
            disableTouchOverlay.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

            serverUrl = "https://" + serverAddress + ":" + port + "/";

            // If we already have a Site configuration for this server, fail registration
            if (MOPApplication.getSiteData().hasSiteWithOriginalUrl(serverUrl) == false)
            {
                // Query for the common interface version (protocol).

                ElevatorClient client = ElevatorClient.INSTANCE;
                client.init(getApplication());
                client.checkVersion(this, serverUrl);
                // Returning here keeps the button disabled and the overlay up. The response chain
                // ends in onError, which restores them, or in showSuccess.
                return;
            }
            else
            {
                // onError already restores the button and overlay; the lines below then enable the
                // button again.
                onError(2009);
            }
        }

        // Reached when a required field is empty, or after a duplicate address, so the button can
        // be used again.
        v.setEnabled(true);
        v.setAlpha(1.0f);
        
    }

    /**
     * version is the accepted api_common value, or the schema's version when the schema was
     * fetched. It is used only for getCert.
     */
    private void continueRegistration(String version)
    {
        // Query for elevator credentials
        ElevatorClient client = ElevatorClient.INSTANCE;
        client.init(getApplication());
        
        if (AppMode.defaultMode == AppMode.Mode.RemoteCall)
        {
            client.getCert(this, accessCode, version);
        }
        else
        {
            client.getCredentials(this, accessCode);
        }
    }

    private void hideKeyboard()
    {
        // Get the system InputMethodManager from the application
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        // Hide soft keyboard after the registration button is pressed
        imm.hideSoftInputFromWindow(accessCodePart3.getWindowToken(), 0);
    }

    /**
     * Red text is the only error state. The watchers turn it white again once the text passes.
     */
    private void markFieldInvalid(EditText field)
    {
        // Make text in the address field red for error indication
        field.setTextColor(Color.RED);
        // Force the EditText to invalidate and show new text color
        field.invalidate();
    }

    /**
     * Sets the registered flag in MopPreferences, apart from the flag set on the site data in the
     * credentials step.
     */
    private void showSuccess()
    {
        MopPreferences pref = new MopPreferences(this.getApplication());

        // Report with a message that registration was successful
        TextView successText = (TextView)findViewById(R.id.successText);
        successText.setText(getResources().getText(R.string.registration_succesful));
        successText.setVisibility(View.VISIBLE);
        // Hide the confirm button
        confirmButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // Set a flag to indicate that the application is registered already
        pref.setRegistered(true);
    }

    /* This method shows a Toast notification element */
    private void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();

        // Trigger device's error notification sound from res/raw folder
        AppHelper.playNotificationSound(R.raw.error, this.getApplicationContext());
    }

    private void animateFieldsIn()
    {
        // Spread the server address fields out to their positions
        addressPart2.animate().setDuration(1000).translationX(offsetSmall);
        addressPart3.animate().setDuration(1000).translationX(offsetMedium);
        addressPart4.animate().setDuration(1000).translationX(offsetLarge);

        // Animate the field labels
        serverAddressLabel.startAnimation(true);
    }

    /**
     * Writing the current database version (3) back makes every later call, from onStart and
     * onResume, skip the dialog.
     */
    private void showRegistrationNeededDialog()
    {
        if (DatabaseHandler.DATABASE_VERSION != DatabaseHandler.DATABASE_OLD_VERSION)
        {
            new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.remotecall_registration_needed_header)).setMessage(getResources().getText(R.string.remotecall_registration_needed)).setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }).show();

            DatabaseHandler.DATABASE_OLD_VERSION = DatabaseHandler.DATABASE_VERSION;
        }
    }

    void onRegistrationComplete()
    {
        ElevatorClient client = ElevatorClient.INSTANCE;
        client.init(getApplication());
        client.getVersion(this);
    }

    @Override
    public void onError(int errorId)
    {
        // finishing is set by the back key, so once the activity is closing, late errors neither
        // touch the form nor open ErrorActivity.
        if(!finishing)
        {
        	// Re-enable the confirm button for new attempts
	        confirmButton.setAlpha(1f);
	        confirmButton.setEnabled(true);
	        
	        // Re-enable user input related to form fields and the input cursor
	        accessCodePart3.setCursorVisible(true);
	        disableTouchOverlay.setVisibility(View.INVISIBLE);
	        disableTouchOverlay.setOnTouchListener(null);
	
	        Intent intent = new Intent(RegisterActivity.this, ErrorActivity.class);
	
	        // The id comes from this class, from a version range check, or from a nonzero server
	        // status.
	        intent.putExtra("ERROR_NOTE_ID", errorId);
	        startActivity(intent);
        }
    }

    @Override
	public void onSuccess(JSONObject jsonObject) {
		// Replies arrive as a chain: version with api_common, an optional common schema, a
		// certificate in RemoteCall mode, credentials, then version again, where an api_mop reply
		// leads to an optional mop schema and success.
		if (jsonObject != null && jsonObject.length() != 0) {
			try {
				JSONObject message = jsonObject.getJSONObject("message");
				String messageType = jsonObject.getString("msg_type");
				double version = jsonObject.getDouble("version");
				// All four top-level keys must be present. A missing one throws JSONException
				// before status is read, and the reply is reported as error 9999.
				int status = jsonObject.getInt("status");

				// If the operation was unsuccessful
				if (status != 0) {
					progressBar.setVisibility(View.INVISIBLE);
					onError(status);
				} else {
					if (messageType.equalsIgnoreCase("get_version_resp")) {
						if (message.has("api_mop"))
						{
							String api = message.getString("api_mop");
							
							status = AppHelper.checkMopVersionRange(api, getApplication());
							
							if (status != 0)
							{
								// A version outside the supported range discards the site created
								// for this attempt.
								MOPApplication.getSiteData().removeSite(site.getSiteId());
								onError(status);	
							}
							else
							{
								// Save the API version to the site
								site.setMopApiVersion(api);
									
								// The schema is fetched only for an API version not stored yet;
								// otherwise registration completes at once.
								if (!MOPApplication.getSiteData().hasMopApiVersion(api))
								{
									// Query for the API schema
									ElevatorClient client = ElevatorClient.INSTANCE;
									client.init(getApplication());
									client.getSchema(this, "api_mop", true);
								} else {
									// Notify the user with a message on registration success
									showSuccess();
									RemoteCallActivity.getInstance().refreshConfiguration();
								}
							}							
						}
						else if (message.has("api_common"))
						{
							String api = message.getString("api_common");
							
							status = AppHelper.checkCommonVersionRange(api, getApplication());
							
							if (status != 0)
							{
								MOPApplication.getSiteData().removeSite(site.getSiteId());
								onError(status);	
							}
							else
							{															
								// Save the API version to the site
								site.setCommonApiVersion(api);
									
								if (!MOPApplication.getSiteData().hasCommonApiVersion(api))
								{
									// Query for the API schema
									ElevatorClient client = ElevatorClient.INSTANCE;
									client.init(getApplication());
									client.getSchema(this, "api_common", false);
								} else {
									// A common version that is already stored skips the schema
									// request and goes straight to the certificate or credentials
									// step.
									continueRegistration(api);
								}	
							}
						}						
					} else if (messageType.equalsIgnoreCase("get_schema_resp")) {
						if (!message.has("name"))
						{
							// A schema reply without a name requests nothing further.
							return;
						}
						
						String name = message.getString("name");
						String api = "";
						
						if (name.equalsIgnoreCase("api_common"))
						{
							if (message.has("schema"))
							{
								// Extract version number for the API
								JSONObject schema = message.getJSONObject("schema");
								
								// The version comes from schema.properties.version.value, and the
								// full schema text is stored under it.
								api = schema.getJSONObject("properties").getJSONObject("version").getString("value");
								String content = message.getString("schema");
								
								MOPApplication.getSiteData().storeCommonApi(api, content);
								MOPApplication.getSiteData().setCommonApiVersion(api);
							}
							
							continueRegistration(api);
						}
						else if (name.equalsIgnoreCase("api_mop"))
						{
							if (message.has("schema"))
							{
								// Extract version number for the API
								JSONObject schema = message.getJSONObject("schema");

								api = schema.getJSONObject("properties").getJSONObject("version").getString("value");
								String content = message.getString("schema");

								MOPApplication.getSiteData().storeMopApi(api, content);
								MOPApplication.getSiteData().setMopApiVersion(api);
							}

							// Notify the user with a message on registration success
							showSuccess();
							RemoteCallActivity.getInstance().refreshConfiguration();
						}
					} else if (messageType.equalsIgnoreCase("get_cert_resp")) {
						// The server URL from the certificate reply. The trailing slash gives it the
						// same form as the registration URL.
						String certServerUrl = message.getString("srv_url") + "/";
						String certificate = message.getString("cert");
						
						byte[] siteCertificate = null;
						
						try
						{
							siteCertificate = Base64.decode(certificate, Base64.DEFAULT);
						}
						catch (IllegalArgumentException e)
						{
							onError(2001);
							return;
						}
						
						if (AppMode.defaultMode == AppMode.Mode.RemoteCall)
						{
							// Set the server URL and the certificate to the site object
							site.setServerUrl(certServerUrl);
							site.setSiteCertificate(siteCertificate);
						}
						else
						{
							// Otherwise use the registration address and a placeholder certificate
							site.setServerUrl(this.serverUrl);
							site.setSiteCertificate(new byte[10]);
						}
						
						// Request MOP credentials
				        ElevatorClient client = ElevatorClient.INSTANCE;
				        client.init(getApplication());
						client.getCredentials(this, accessCode);
					} else if (messageType.equalsIgnoreCase("get_credentials_resp")) {
						// Add the site to the site data
						MOPApplication.getSiteData().addSite(site);

						// Save the received values
						String serverToken = message.getString("token");
						String siteName = message.getString("site_name");
						String siteCoordinates = message.getString("site_coordinates");

						MOPApplication.getSiteData().setSiteCoordinates(siteCoordinates);
						MOPApplication.getSiteData().setSiteName(siteName);
						MOPApplication.getSiteData().setOriginalSiteName(siteName);

						// Store the address used for registration
						MOPApplication.getSiteData().setOriginalServerUrl(serverUrl);
						MOPApplication.getSiteData().setServerToken(serverToken);

						// Set a flag to indicate that the application is registered already
						MOPApplication.getSiteData().setRegistered(true);

						// Store the current site data to the database
						MOPApplication.getSiteData().saveCurrentSite();

						// Reset login data
						MOPApplication.getSessionManager().setLoginUserId(-1);
						MOPApplication.getSessionManager().setLoginSessionId(-1);

						// The version is queried again. Its reply goes through the
						// get_version_resp branch above, where an api_mop answer can end in
						// showSuccess.
						onRegistrationComplete();
					}
				}
			} catch (JSONException e) {
				progressBar.setVisibility(View.INVISIBLE);
				onError(9999);
			}
		} else {
			// If response was broken, show failure text
			TextView successText = (TextView) findViewById(R.id.successText);
			// Reached for a null or empty response object.
			successText.setText(getResources().getText(R.string.registration_failed));
			successText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Enables the confirm button exactly when this returns true; it runs on every text change in
     * any field. Each access code part must have exactly three characters, while address parts
     * need only be non-empty and in range.
     */
    boolean isFormValid()
    {
        boolean valid = false;
        boolean urlValid = false;
        boolean portValid = false;

        // Verify that the access code has been fully filled
        if(addressPart1.length() > 0 && addressPart2.length() > 0 && addressPart3.length() > 0 && addressPart4.length() > 0 &&
                accessCodePart1.length() == 3 && accessCodePart2.length() == 3 && accessCodePart3.length() == 3)
        {
            // Check the validity of the address parts (every part is checked)
            urlValid = isValidIpOctet(addressPart1.getText().toString()) &
                    isValidIpOctet(addressPart2.getText().toString()) &
                    isValidIpOctet(addressPart3.getText().toString()) &
                    isValidIpOctet(addressPart4.getText().toString());

            // The non-short-circuit & above checks every octet, so each invalid one shows its own
            // toast. An empty port counts as valid here, unlike in isValidPort.
            String port = portField.getText().toString().replace(".", "");
            portValid = port.length() == 0 || isValidPort(port);

        }

        // Check the validity of the server address parts
        valid = urlValid && portValid;

        if(valid)
        {
            confirmButton.setEnabled(true);
            confirmButton.setAlpha(1.0f);
        }
        else
        {
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.3f);
        }

        return valid;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Start service  to monitor app going to background or being brought to foreground

        ((MOPApplication)getApplication()).scheduleStartupTimer();
    }

    @Override
    protected void onResume()
    {
        // Cancels the startup timer scheduled in onPause.
        super.onResume();
        // Stop app going to background or being brought to foreground
        ((MOPApplication)getApplication()).cancelStartupTimer();

        // Make sure the progress bar is invisible when this activity is resumed
        progressBar.setVisibility(View.INVISIBLE);
        // Stop ConnectivityMonitoring Service
        MOPApplication.getInstance().stopConnectivityMonitoring();

        // Report registration view to analytics
        AnalyticsTracker.trackCurrentPage("Registration View");
        // onStart has already run this check and written the value, so this call shows nothing
        // after it.
        showRegistrationNeededDialog();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Show the registration-needed dialog if required
        showRegistrationNeededDialog();
    }
}
