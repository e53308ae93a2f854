/*
 * Wraps the app's REST backend: each ServerCall is mapped to a path segment and sent as a GET, a
 * DELETE or a JSON POST, usually with the session token in the query string. Every reply reaches
 * ServerResponse, which hands results to the rest of the app through local broadcasts named per
 * call, or stores them in managers and static fields. A shared spinner dialog is shown as a
 * request starts and dismissed when its answer arrives. A reply with no body is resent from the
 * saved arguments, and an error_code containing 408 triggers a fresh login that then replays the
 * interrupted call. The token is static, so all instances share it; on a thread without a Looper
 * the synchronous client is used, so the reply is handled before the request method returns.
 */
package com.garvavia.gamebershipapp.server;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;
import com.garvavia.gamebershipapp.R;
import com.garvavia.gamebershipapp.managers.MembershipPackagesManager;
import com.garvavia.gamebershipapp.managers.ProfileManager;
import com.garvavia.gamebershipapp.managers.SessionManager;
import com.garvavia.gamebershipapp.popups.InsertReferalCode;
import com.garvavia.gamebershipapp.popups.MySpinnerDialog;
import com.garvavia.gamebershipapp.popups.ShareGamebership;
import com.garvavia.gamebershipapp.services.GameTimeHandler;
import com.garvavia.gamebershipapp.utils.ConnectionDetector;
import com.garvavia.gamebershipapp.utils.LOG;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerWrapper {
	private static final String TAG = "ServerWrapper";

	/**
	 * Keys for the endpoint table built in SetUp; several calls share one path and are told apart
	 * by HTTP method or by the ServerRequest overload used to send them.
	 */
	public enum ServerCall {
		LOGIN, LOGOUT, ADD_USER, GET_GAMES, GET_USER, GET_GAME, CONF, GAME_MOVE, SEARCH, FACEBOOK, GET_MEMBERSHIPS, ADD_PAY, GET_REFERRAL, ACCEPT_REFERRAL, GET_FRIENDS, GET_FRIENDSFB, INVITE_FRIEND, INSERT_REFERRAL
	};

	/**
	 * Read once, when the class loads, from a system property with a fixed fallback; every URL is
	 * this base plus a relative path that starts with "/".
	 */
	private static final String BASE_URL = System.getProperty("gamebership.backend", "https://backend.example/app");

	/**
	 * Filled from the baseImageURL field of a successful CONF reply; it stays null until that
	 * reply arrives.
	 */
	public static String m_imageServer = null;

	/**
	 * Static, so a token set by one instance, through SetToken, LOGIN or FACEBOOK, is used by
	 * every other instance; LOGOUT clears it to null.
	 */
	private static String m_token;
	private Context m_context;
	private AsyncHttpClient m_client = new AsyncHttpClient();
	private SyncHttpClient m_synclient = new SyncHttpClient();

	/**
	 * Maps each call to its path segment; the FACEBOOK entry already holds the start of a query
	 * string, so the token value is appended straight after it.
	 */
	private Map<ServerCall, String> ServerMap = new HashMap<ServerCall, String>();

	/**
	 * Call that failed with error_code 408; it is replayed once the new token arrives in the LOGIN
	 * or FACEBOOK branch, then cleared.
	 */
	private ServerCall m_pendingCall = null;
	/**
	 * Arguments of the most recent request, kept so that a failed call can be resent with the same
	 * path or body; each overload sets one of them and nulls the other.
	 */
	private JSONObject m_temporalJson = null;
	private String m_temporalString = null;
	/** Resends of the failed call so far; a call that fails MAX_RETRIES more times is dropped. */
	private static final int MAX_RETRIES = 3;
	/**
	 * Counts failures across all calls, because a single counter is shared: after failures one to
	 * three a resend happens, and the fourth failure resets it to 0 and gives up.
	 */
	private int m_retries = 0;

	private Activity m_activity = null;

	/**
	 * One spinner instance per wrapper, reused by every request, so ShowPopup must dismiss it
	 * before it can be shown again.
	 */
	DialogFragment newFragment = new MySpinnerDialog();

	/**
	 * If the context is not an Activity, the cast throws ClassCastException, which is caught;
	 * m_activity then stays null and no spinner is ever shown or dismissed.
	 */
	public ServerWrapper(Context lcontext) {
		SetUp(lcontext);
		try {
			m_activity = (Activity) lcontext;
		} catch (Exception e) {
			LOG.e(TAG, "Context send");
		}
	}

	public void SetActivity(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Must run before any request, because ServerMap is empty until it is filled here; the
	 * constructor calls it first.
	 */
	void SetUp(Context lcontext) {
		LOG.i(TAG, "Init ServerWrapper");
		m_context = lcontext;
		ServerMap.put(ServerCall.LOGIN, "auth");
		ServerMap.put(ServerCall.LOGOUT, "auth");
		ServerMap.put(ServerCall.ADD_USER, "user");
		ServerMap.put(ServerCall.GET_GAMES, "games");
		ServerMap.put(ServerCall.GET_GAME, "game");
		ServerMap.put(ServerCall.GET_USER, "me");
		ServerMap.put(ServerCall.CONF, "config");
		ServerMap.put(ServerCall.GAME_MOVE, "gameMove");
		ServerMap.put(ServerCall.SEARCH, "games");
		ServerMap.put(ServerCall.FACEBOOK, "fblogin?fbToken=");
		ServerMap.put(ServerCall.GET_MEMBERSHIPS, "memberships");
		ServerMap.put(ServerCall.ADD_PAY, "pay");
		ServerMap.put(ServerCall.GET_REFERRAL, "referralCode");
		ServerMap.put(ServerCall.ACCEPT_REFERRAL, "referralCode");
		ServerMap.put(ServerCall.GET_FRIENDS, "friends");
		ServerMap.put(ServerCall.GET_FRIENDSFB, "fbfriends");
		ServerMap.put(ServerCall.INVITE_FRIEND, "invite");
		ServerMap.put(ServerCall.INSERT_REFERRAL, "referralCode");
	}

	public void SetContex(Context lcontext) {
		m_context = lcontext;
	}

	/**
	 * Static setter, so a token restored elsewhere takes effect for all wrappers at once.
	 */
	public static void SetToken(String token) {
		m_token = token;
	}

	public String GetToken() {
		return m_token;
	}

	// Metodo para enviar requests con una ruta adicional
	public void ServerRequest(final ServerCall call, String additionalPath) {
		// With no connection, only a toast is shown; the spinner never opens and the saved
		// arguments are left as they were.
		if (ConnectionDetector.isConnectingToInternet(m_context) == false) {
			LOG.ToastL(m_context, "Activar wifi/3g por favor");
			return;
		}
		ShowPopup(call);
		// Saved before sending so that ServerResponse can resend the same path if the reply comes
		// back with no body.
		m_temporalString = additionalPath;
		m_temporalJson = null;
		// Only GET_GAME, SEARCH and FACEBOOK send a request from this overload; each builds its
		// URL differently from the extra path.
		if (call == ServerCall.GET_GAME) {
			// Produces "/game/<id>?authToken=<token>"; for example, an id of 42 gives
			// "/game/42?authToken=...".
			m_client.get(
					getAbsoluteUrl("/" + ServerMap.get(call) + "/"
							+ additionalPath + "?authToken=" + m_token),
							new JsonHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									ServerResponse(statusCode, null, call);
								}

								// The loopj handler reports failures whose body is not a JSON
								// object through this String variant; it also passes null on, so
								// the retry logic still runs.
								public void onFailure(int statusCode,
										Header[] headers, String res,
										Throwable t) {
									ServerResponse(statusCode, null, call);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										JSONObject lresponse) {
									ServerResponse(statusCode, lresponse, call);
								}
							});
		} else if (call == ServerCall.SEARCH) {
			// The extra path is appended straight after "games" and the token is joined with "&",
			// so it must already open the query string, for example "?q=chess" becomes
			// "/games?q=chess&authToken=...".
			m_client.get(getAbsoluteUrl("/" + ServerMap.get(call)
					+ additionalPath + "&authToken=" + m_token),
					new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ServerResponse(statusCode, null, call);
				}

				public void onFailure(int statusCode, Header[] headers,
						String res, Throwable t) {
					ServerResponse(statusCode, null, call);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject lresponse) {
					ServerResponse(statusCode, lresponse, call);
				}
			});
		} else if (call == ServerCall.FACEBOOK) {
			// The extra path is the Facebook token value itself, completing "fblogin?fbToken="; no
			// authToken is added, because this call is what obtains one.
			m_client.get(
					getAbsoluteUrl("/" + ServerMap.get(call) + additionalPath),
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							ServerResponse(statusCode, null, call);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String res, Throwable t) {
							ServerResponse(statusCode, null, call);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject lresponse) {
							ServerResponse(statusCode, lresponse, call);
						}
					});
		}
	}

	// Metodo para enviar las requests que no llevan informacion
	public void ServerRequest(final ServerCall call) {
		if (ConnectionDetector.isConnectingToInternet(m_context) == false) {
			LOG.ToastL(m_context, "Activar wifi/3g por favor");
			return;
		}
		// Both saved arguments are cleared, so a retry of a call sent through this overload goes
		// back through this overload.
		ShowPopup(call);
		m_temporalString = null;
		m_temporalJson = null;
		if (call == ServerCall.LOGOUT) {
			// LOGOUT is the only DELETE request; it removes the server session named by the
			// current token.
			m_client.delete(
					getAbsoluteUrl("/" + ServerMap.get(call) + "?authToken="
							+ m_token), new JsonHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									ServerResponse(statusCode, null, call);
								}

								public void onFailure(int statusCode,
										Header[] headers, String res,
										Throwable t) {
									ServerResponse(statusCode, null, call);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										JSONObject lresponse) {
									ServerResponse(statusCode, lresponse, call);
								}
							});
		} else {
			// Looper.myLooper() is null on a plain background thread, where the async client
			// cannot post its callbacks, so the synchronous client runs the request and its
			// callbacks on this thread instead.
			if (Looper.myLooper() == null) {
				m_synclient.get(getAbsoluteUrl("/" + ServerMap.get(call)
						+ "?authToken=" + m_token),
						new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						ServerResponse(statusCode, null, call);

					}

					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						ServerResponse(statusCode, null, call);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject lresponse) {
						ServerResponse(statusCode, lresponse, call);
					}
				});
			} else {
				// On the main thread or another Looper thread the request runs asynchronously, and
				// the handler methods are called later on that thread.
				m_client.get(getAbsoluteUrl("/" + ServerMap.get(call)
						+ "?authToken=" + m_token),
						new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						ServerResponse(statusCode, null, call);

					}

					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						ServerResponse(statusCode, null, call);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject lresponse) {
						ServerResponse(statusCode, lresponse, call);
					}
				});
			}
		}
	}

	// Metodo para enviar las request que tienen informacion en un JSON
	public void ServerRequest(final ServerCall call, JSONObject j) {
		if (ConnectionDetector.isConnectingToInternet(m_context) == false) {
			LOG.ToastL(m_context, "Activar wifi/3g por favor");
			return;
		}
		ShowPopup(call);
		LOG.i(TAG, "Request " + call);
		// Keeping the body object lets a failed POST be resent with the same body; changing j
		// after this call also changes what a retry sends.
		m_temporalJson = j;
		m_temporalString = null;
		StringEntity entity = null;
		try {
			// The body is the JSON text encoded as UTF-8; if building it fails, nothing is sent
			// and the spinner opened above stays on screen.
			entity = new StringEntity(j.toString(), "application/json", "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type",
					"application/json"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		String extrapath = "";
		// Only these four calls carry the token in the query; LOGIN, ADD_USER, FACEBOOK and
		// INSERT_REFERRAL are posted without it.
		if ((call == ServerCall.GAME_MOVE) || (call == ServerCall.ADD_PAY)
				|| (call == ServerCall.INVITE_FRIEND)
				|| (call == ServerCall.ACCEPT_REFERRAL)) {
			extrapath = "?authToken=" + m_token;
		}
		// Sin Looper en este hilo se usa el cliente sincrono
		if (Looper.myLooper() == null) {
			// The synchronous post delivers its callback before returning, so ServerResponse, and
			// any resend it triggers, completes within this call.
			m_synclient.post(m_context,
					getAbsoluteUrl("/" + ServerMap.get(call) + extrapath),
					entity, null, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ServerResponse(statusCode, null, call);
				}

				public void onFailure(int statusCode, Header[] headers,
						String res, Throwable t) {
					ServerResponse(statusCode, null, call);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject lresponse) {
					ServerResponse(statusCode, lresponse, call);
				}
			});
		} else {
			LOG.i(TAG, "Show popup json");
			m_client.post(m_context,
					getAbsoluteUrl("/" + ServerMap.get(call) + extrapath),
					entity, null, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ServerResponse(statusCode, null, call);
				}

				public void onFailure(int statusCode, Header[] headers,
						String res, Throwable t) {
					ServerResponse(statusCode, null, call);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject lresponse) {
					ServerResponse(statusCode, lresponse, call);
				}
			});
		}
	}

	/**
	 * Single sink for every handler: a null body means transport or HTTP failure, a body with
	 * error_code is a server-reported error, and anything else is dispatched by call.
	 */
	private void ServerResponse(int statusCode, JSONObject lresponse,
			ServerCall call) {
		if (m_activity != null) {

			// CONF never opens the spinner in ShowPopup, so its reply must not dismiss a spinner
			// that belongs to another request in flight.
			if (call != ServerCall.CONF) {
				try {
					newFragment.dismiss();
					LOG.i(TAG, "Dismiss Dialog" + m_activity.toString());
				} catch (Exception e) {
					LOG.e(TAG, e.toString());
				}
			}
		}
		// A null body means failure. Unless the status is 404, the call is sent again, up to
		// MAX_RETRIES times, with its saved path or JSON, else with no arguments.
		if (lresponse == null) {
			LOG.e("ServerWrapper", "Response Fail " + statusCode);
			LOG.ToastD(m_context, "Response Fail " + statusCode);
			// Reintento de nuevo
			if (statusCode != 404 && m_retries++ < MAX_RETRIES) {
				// The saved path takes precedence over the saved JSON; the overload chosen here
				// sets them again before sending, so the next retry makes the same choice.
				if (m_temporalString != null) {
					ServerRequest(call, m_temporalString);
				} else if (m_temporalJson != null) {
					ServerRequest(call, m_temporalJson);
				} else {
					ServerRequest(call);
				}
			} else {
				// After the last permitted resend fails, or on a 404 status, the counter is reset
				// so that the next failing call again gets three resends.
				m_retries = 0;
			}
			return;
		} else {
			// A reply with a body ends the retry cycle, so the saved arguments and the counter are
			// cleared, even when the body carries an error_code.
			m_temporalString = null;
			m_temporalJson = null;
			m_retries = 0;
		}
		// Revisar si la respuesta contiene error
		if (lresponse.has("error_code") == true) {
			try {
				// The code is matched by substring in a fixed order, 408, 403, 500, 405, then 404,
				// and only the first match acts; for example "408" reaches only the re-login
				// branch.
				String errorStcode = lresponse.getString("error_code");
				LOG.e(TAG,
						"Error code " + errorStcode + " "
								+ lresponse.toString());
				// Si el token ha expirado lo volvemos a pedir
				if (errorStcode.contains("408")) {
					// With no token there is no session to renew, so the error is only logged and
					// the call is dropped.
					if (m_token != null) {
						// Set before logging in again: off a Looper thread the login is answered
						// before ServerRequest returns. LOGIN or FACEBOOK replays this call through
						// the no-argument overload, so any path or JSON body of the first request is
						// not sent again.
						m_pendingCall = call;
						// The Facebook route reads the current SDK access token into the request
						// body.
						if (SessionManager.getInstance().useFacebook() == true) {
							JSONObject json = new JSONObject();
							try {
								json.put("fbToken", AccessToken
										.getCurrentAccessToken().getToken());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ServerRequest(ServerCall.FACEBOOK, json);
							LOG.i(TAG, "Reloading Token facebook");
						} else {
							// The e-mail route resends the credentials JSON that SessionManager
							// holds for the session.
							ServerRequest(ServerCall.LOGIN, SessionManager
									.getInstance().GetJson());
							LOG.i(TAG, "Reloading Token mail");
						}
					}
					// Returns so that neither the other error branches nor the success switch run
					// for the expired call.
					return;
				} else if (errorStcode.contains("403")) {
					// Passes the whole error body to whatever listens for "WrongUser".
					Intent localIntent = new Intent("WrongUser")
					.putExtra("json", lresponse.toString());
					LocalBroadcastManager.getInstance(m_context).sendBroadcast(
							localIntent);
				} else if (errorStcode.contains("500")) {
					// For a 500, only the payment and the two referral calls react; any other call
					// ends silently after the log line.
					if (call == ServerCall.ADD_PAY) {
						LOG.ToastL(m_context, lresponse.toString());
					} else if (call == ServerCall.ACCEPT_REFERRAL) {
						// Referral incorrecto
						DialogFragment newFragment = new InsertReferalCode();
						// Reopens the code entry dialog so that a new code can be typed; m_context
						// is cast to Activity here, so the wrapper must have been created with
						// one.
						newFragment.show(
								((Activity) m_context).getFragmentManager(),
								"dialog");
					} else if (call == ServerCall.INSERT_REFERRAL) {
						DialogFragment newFragment = new InsertReferalCode();
						newFragment.show(
								((Activity) m_context).getFragmentManager(),
								"dialog");
					}
				} else if (errorStcode.contains("405")) {
					// A 405 code is reported as an already registered e-mail, whatever call
					// produced it.
					LOG.ToastL(m_context, "El correo ya a sido registrado");
				} else if (errorStcode.contains("404")) {
					// A 404 code in the body is handled only for ACCEPT_REFERRAL; it differs from
					// an HTTP 404 status, which arrives with a null body and is never retried.
					if (call == ServerCall.ACCEPT_REFERRAL) {
						// Referal incorrecto
						DialogFragment newFragment = new InsertReferalCode();
						newFragment.show(
								((Activity) m_context).getFragmentManager(),
								"dialog");
						LOG.ToastS(m_context,
								m_context
								.getResources()
								.getString(
										R.string.s_popup_ref_wrong));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else { // Trabajar como no hay error
			// Calls without a case, namely GET_FRIENDS, GET_FRIENDSFB and INVITE_FRIEND, end in
			// default and have no effect beyond the spinner dismissal.
			switch (call) {

			case LOGIN: {

				String token;
				try {
					// If the reply has no "token", getString throws, so no token is stored, no
					// "Login" broadcast is sent and the pending call is not replayed.
					token = lresponse.getString("token");
					m_token = token;
					SessionManager.getInstance().SetToken(m_context, token);
					Intent localIntent = new Intent("Login");
					// Broadcasts the Intent to receivers in this app.
					LocalBroadcastManager.getInstance(m_context).sendBroadcast(
							localIntent);
					// Replays the call that hit 408 through the no-argument overload, using the
					// token just stored above.
					if (m_pendingCall != null) {
						ServerRequest(m_pendingCall);
						m_pendingCall = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			case LOGOUT: {
				// Stops the game time service before clearing the session, so it does not keep
				// running without a token.
				m_context.stopService(new Intent(m_context,
						GameTimeHandler.class));
				m_token = null;
				LOG.i(TAG, "Log out success");
				LOG.ToastD(m_context, "Log out success");
				SessionManager.getInstance().EndSession(m_context);
				// Clears the static profile mail along with the session, so no later screen shows
				// the signed-out user.
				ProfileManager.mMail = null;

				Intent localIntent = new Intent("Logout");
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case ADD_USER: {
				LOG.i(TAG, "Add user success " + lresponse.toString());
				LOG.ToastL(m_context, "Usuario agregado exitosamente, un momento porfavor.");
				// The whole reply is passed on as text in the "json" extra; listeners parse it
				// again.
				Intent localIntent = new Intent("AddUser")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case GET_GAMES: {
				LOG.i(TAG, "Get games success");
				LOG.ToastD(m_context, "Get games Success");
				Intent localIntent = new Intent("GetGames")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case GET_USER: {
				try {
					LOG.i(TAG,
							"Get user " + lresponse.toString(1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LOG.ToastD(m_context, "Get user Success");
				// The profile is filled before "GetUser" is broadcast, so receivers already see
				// the new data.
				ProfileManager.Init(m_context, lresponse);
				Intent localIntent = new Intent("GetUser")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				// Chains a membership fetch after every successful user fetch; because ADD_PAY
				// triggers GET_USER, a payment leads to GET_USER and then to GET_MEMBERSHIPS.
				ServerRequest(ServerCall.GET_MEMBERSHIPS);
				break;
			}

			case GET_GAME: {
				LOG.i(TAG,
						"Get game success "
								+ lresponse.toString());
				Intent localIntent = new Intent("GetGame")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case CONF: {
				try {
					// If systemDateTime is missing, getString throws before the next line, so
					// m_imageServer keeps its previous value.
					GameTimeHandler.SetCurrentTime(lresponse
							.getString("systemDateTime"));
					m_imageServer = lresponse.getString("baseImageURL");
				} catch (JSONException e) {
				}
				LOG.e("ServerWrapper", m_imageServer);
				break;
			}

			case GAME_MOVE: {
				Intent localIntent = new Intent("GameMove")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case SEARCH: {
				LOG.i(TAG, lresponse.toString());
				Intent localIntent = new Intent("Search")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case FACEBOOK: {
				LOG.i(TAG, lresponse.toString());
				String token;
				try {
					// Same token handling as LOGIN; if no token is present, the catch skips the
					// "Login" broadcast and the replay.
					token = lresponse.getString("token");
					m_token = token;
					SessionManager.getInstance().SetToken(m_context, token);
					Intent localIntent = new Intent("Login");
					// Broadcasts the Intent to receivers in this app.
					LocalBroadcastManager.getInstance(m_context).sendBroadcast(
							localIntent);
					// Replays the call that failed with 408, as LOGIN does.
					if (m_pendingCall != null) {
						ServerRequest(m_pendingCall);
						m_pendingCall = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even when no token was found, so "Facebook" listeners get every successful
				// reply.
				Intent localIntent = new Intent("Facebook")
				.putExtra("json", lresponse.toString());
				// Broadcasts the Intent to receivers in this app.
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(
						localIntent);
				break;
			}

			case GET_MEMBERSHIPS: {
				// Membership packages are kept in the manager singleton rather than broadcast.
				MembershipPackagesManager.getInstance().Init(m_context,
						lresponse);
				break;
			}

			case ADD_PAY: {
				// Asked first so that the user profile, and through it the memberships, reflect
				// the purchase.
				ServerRequest(ServerCall.GET_USER);
				try {
					LOG.i(TAG,
							"" + lresponse.toString(1));
					LOG.ToastL(m_context,
							m_context.getResources().getString(
									R.string.s_thanks_for_purchase));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			case GET_REFERRAL: {
				try {
					// Stored in a static field on the share popup, which reads it from there.
					ShareGamebership.referralCode = lresponse
							.getString("referralCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			case ACCEPT_REFERRAL: {
				// The analytics event records the code kept in InsertReferalCode.mreferalcode, not
				// a value taken from the reply.
				Map<String, String> params = new Hashtable<String, String>();
				params.put("name", InsertReferalCode.mreferalcode);
				FlurryAgent.logEvent("AddUser", params);
				LOG.ToastS(m_context, m_context.getResources().getString(R.string.s_popup_ref_correct));
				break;
			}

			case INSERT_REFERRAL: {
				Map<String, String> params = new Hashtable<String, String>();
				params.put("name", InsertReferalCode.mreferalcode);
				FlurryAgent.logEvent("ReferalUsed", params);
				LOG.ToastS(m_context, m_context.getResources().getString(R.string.s_popup_ref_correct));
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Dismissing first throws when the dialog was never shown or m_activity is null; the exception
	 * is only logged, and then the isAdded and isResumed checks keep the single instance from
	 * being shown twice.
	 */
	void ShowPopup(ServerCall call) {
		try {
			newFragment.dismiss();
			LOG.i(TAG, "Dismiss Dialog" + m_activity.toString());
		} catch (Exception e) {
			LOG.e(TAG, e.toString());
		}
		if (newFragment.isAdded() == true || newFragment.isResumed() == true) {
			return;
		}
		try {
			if (m_activity != null) {
				// CONF runs without a spinner, matching the check in ServerResponse that skips the
				// dismissal for CONF.
				if (call != ServerCall.CONF) {
					newFragment.show(m_activity.getFragmentManager(), "dialog");
					LOG.i(TAG, "Show Dialog" + m_activity.toString());
				}
			}
		} catch (Exception e) {
			LOG.e(TAG, e.toString());
		}
	}

	/**
	 * The log line masks token values, for example "?authToken=abc&x=1" is logged as
	 * "?authToken=***&x=1", while the URL returned keeps the real value.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		// Los tokens no se escriben en el log
		LOG.i(TAG, BASE_URL + relativeUrl.replaceAll("(authToken|fbToken)=[^&]*", "$1=***"));
		return BASE_URL + relativeUrl;
	}
}
