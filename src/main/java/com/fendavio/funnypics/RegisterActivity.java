package com.fendavio.funnypics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateUserRequestModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.CreateUserResponseModel;
import com.fendavio.funnypics.funnyismhttpjsonmodels.GsonUTCDateAdapter;
import com.fendavio.funnypics.utils.Utils;
import com.fendavio.funnypics.view.FloatLabeledEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Registration screen. Saripaar checks the annotated fields, and only a passing validation sends
 * the request.
 */
public class RegisterActivity extends AppCompatActivity implements Validator.ValidationListener {
	private static final String TAG = "RegisterActivity";

	@NotEmpty
	@Email
	private EditText emailEditText; //email

	/**
	 * Usernames must be 3 to 20 characters.
	 */
	@NotEmpty
	@Length(min = 3, max = 20)
	private EditText userNameEditText; //username

	private TextView registerButton; //Register User Button

	/**
	 * At least 6 characters of any kind.
	 */
	@Password(min = 6, scheme = Password.Scheme.ANY)
	private EditText passwordEditText; //password

	@ConfirmPassword
	private EditText confirmPasswordEditText; //confirm password

	//Saripaar Validator
	private Validator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		//Saripaar Validator Initialization
		//
		//Gets destroyed on configuration change
		//This is all good in our use case
		validator = new Validator(this);
		// Results come back to onValidationSucceeded or onValidationFailed on this activity.
		validator.setValidationListener(this);

		//Assigning UI elements to their java models
		emailEditText = ((FloatLabeledEditText) findViewById(R.id.registerEmailEditText)).getEditText();
		userNameEditText = ((FloatLabeledEditText) findViewById(R.id.registerUsernameEditText)).getEditText();
		registerButton = (TextView) findViewById(R.id.registerUserClickButton);
		passwordEditText = ((FloatLabeledEditText) findViewById(R.id.registerPasswordEditText)).getEditText();
		confirmPasswordEditText = ((FloatLabeledEditText) findViewById(R.id.confirmPasswordEditText)).getEditText();

		//Adding action listener for register button
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//We must validate the user information before
				//submitting
				validator.validate();
			}
		});
	}

	/**
	 * Builds the JSON body and posts it off the UI thread. The reply is handled in onPostExecute
	 * on the UI thread.
	 */
	@Override
	public void onValidationSucceeded() {
		//Creating user registration Request Model
		CreateUserRequestModel createUserRequestModel = new CreateUserRequestModel();
		createUserRequestModel.username = userNameEditText.getText().toString();
		createUserRequestModel.email = emailEditText.getText().toString();
		createUserRequestModel.password = passwordEditText.getText().toString();
		createUserRequestModel.password_confirmation = confirmPasswordEditText.getText().toString();

		//Serializes JSON
		final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
		final String jsonRequest = gson.toJson(createUserRequestModel);

		// isRedirected is written in doInBackground and read afterwards in onPostExecute.
		new AsyncTask<String, String, String>() {
			private int httpResultCode;
			private boolean isRedirected;

			@Override
			protected String doInBackground(String... params) {
				StringBuilder responseStringBuilder = new StringBuilder();
				try {
					//Creating network connection to server
					String baseURL = getString(R.string.register_user_api_webcall);
					URL url = new URL(baseURL);
					HttpURLConnection hc = (HttpURLConnection) url.openConnection();

					//Preps the connection
					hc.setInstanceFollowRedirects(true); //Follow server redirects if any
					// Has to be set before connect() so a request body can be written.
					hc.setDoOutput(true);
					hc.setRequestMethod("POST"); //POST request method
					// Timeouts are in milliseconds: 30000 ms = 30 s.
					hc.setConnectTimeout(30000); //30 Seconds time out
					hc.setReadTimeout(30000); //30 Seconds read timeout
					hc.setRequestProperty("Content-Type", "application/json"); //Telling server that user/password are in JSON format
					hc.setRequestProperty("Host", "jokesite.example"); //Host header of the request
					hc.connect(); //Connecting to server
					OutputStreamWriter writer = new OutputStreamWriter(hc.getOutputStream());
					writer.write(jsonRequest);
					writer.close();

					// The body must be fully written and the writer closed before the response
					// code is read.
					this.httpResultCode = hc.getResponseCode();
					if(httpResultCode == HttpURLConnection.HTTP_OK) {
						//Processing the response from server if
						//status code is 200
						BufferedReader reader = new BufferedReader(new InputStreamReader(hc.getInputStream(), "utf-8"));

						//Checks if server redirected client
						if(!hc.getURL().toString().equals(getString(R.string.register_user_api_webcall)))
							isRedirected = true;

						String line = null;
						while((line = reader.readLine()) != null) {
							// readLine drops line endings, so one "\n" is added back per line.
							responseStringBuilder.append(line + "\n");
						}
						reader.close();
						System.out.println("" + responseStringBuilder.toString());
					} else {
						//Gets server response if status code
						//is something else other than 200
						System.out.println(hc.getResponseMessage());
					}
				} catch (Exception ex) {}

				// The string is empty for a non-200 status, or when an exception is thrown before
				// any line is read.
				return responseStringBuilder.toString();
			}//End of doInBackground(String... params)

			@Override
			protected void onPostExecute(String webResponse) {
				// Only a valid JSON body goes to the parsing branch. A redirect, a body that is not
				// valid JSON, or a failed request (an empty body) shows the blocked-connection dialog.
				if (!isRedirected && Utils.isJSONValid(webResponse)) {
					//Gson with UTC date support for the response
					final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

					//Parsing the server response as a JSON object
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(webResponse);
					JsonElement jsonElement = null;
					// A top-level "error" key marks failure, and the text shown to the user comes
					// from "message".
					if ((jsonElement = jsonObject.get("error")) != null) {
						//Creating alert dialog to show that an error
						//occurred while registering user
						jsonElement = jsonObject.get("message");
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
						alertDialogBuilder.setMessage(jsonElement.getAsString());
						alertDialogBuilder.setTitle("Registration Error");
						alertDialogBuilder.setPositiveButton("OK", null);
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.create().show();
					} else {
						//Registration Success
						CreateUserResponseModel createUserResponseModel = gson.fromJson(webResponse, CreateUserResponseModel.class);
						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
						// Not cancelable, so the activity only closes when OK is pressed.
						builder.setMessage(getString(R.string.register_activity_form_registration_success))
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										//Closes current activity
										RegisterActivity.this.finish();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}//End of if-statement
				} else {
					//Connection was redirected or blocked
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

					builder.setMessage(getString(R.string.error_network_connection_redirected_or_blocked, getString(R.string.app_name)))
							.setCancelable(false)
							.setTitle(getString(R.string.error))
							.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//Closes dialog
									dialog.dismiss();
								}
							}).create().show();
				}//End of if-then-else statement
			}//End of onPostExecute(String webResponse)
		}.execute();
	}//End of onValidationSucceeded()

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// Each failing view gets its own message: EditTexts show it inline, and any other view
		// shows it as a Toast.
		for (ValidationError error : errors) {
			View view = error.getView();
			// Joins the messages of every rule that failed for this view.
			String message = error.getCollatedErrorMessage(this);

			// Display error messages ;)
			if (view instanceof EditText) {
				((EditText) view).setError(message);
			} else {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}//End of RegisterActivity
