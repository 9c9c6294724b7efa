/*
 * Holds one process-wide login session and runs every backend call the app makes against it.
 * setTenantOrOnboardingUrl or setSessionUrl sets the base URL, and the shared cookie store
 * supplies the cookies and XSRF token for each request. Each public operation first goes through
 * checkRightsThenRun, which sends a probe request. Only if that probe succeeds does it build the
 * real request and run it on the AsyncTask thread pool. On success a response handler stores the
 * parsed result in a static field that the matching getter exposes, and on failure it maps the
 * ResponseStatus to an ErrorCode through convertStatus before calling the caller's callback.
 */
package app.galrino;

import app.motor.ApplicationCatalog;
import app.motor.Asset;
import app.motor.AssetRegistration;
import app.motor.AssetReplacement;
import app.motor.AssetReplacementReason;
import app.motor.BoxReplacement;
import app.motor.BoxReplacementReason;
import app.motor.CloudConnection;
import app.motor.DeviceInfo;
import app.motor.FormattedText;
import app.motor.MotorData;
import app.motor.MotorReplacementReason;
import app.motor.MotorReplacementReport;
import app.motor.AgentRegistration;

import app.net.tasks.OffboardingTask;
import app.net.tasks.OnboardingTask;
import app.net.tasks.RequestTask;
import app.net.tasks.UploadTask;

import app.network.ApiRequest;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.network.RequestCallback;
import app.network.RequestListener;
import app.network.ResponseStatus;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Declared abstract and given only static members, so it is used through the class itself, and all
 * callers share the same session and cached results.
 */
public abstract class SessionManager {

	/**
	 * Base URL with no trailing slash when set through setTenantOrOnboardingUrl. Null means logged
	 * out, and isLoggedIn2 and checkRightsThenRun test exactly that.
	 */
	private static String sessionUrl;
	private static String tenantName;
	/**
	 * The static result fields below are written from response handlers and replaced whole on each
	 * successful fetch. A failed fetch leaves the previous value in place.
	 */
	private static MotorData digitalTwin;
	private static ApplicationCatalog onboardingOptions;
	private static List<Asset> assets;
	private static List<BoxReplacementReason> agentOptions;
	private static List<MotorReplacementReason> motorOptions;
	private static List<AssetReplacementReason> equipmentOptions;
	private static String onboardingResult;
	private static Asset asset;
	private static DeviceInfo machineData;
	/**
	 * Cookie and XSRF token storage keyed by the session URL. Every request reads from it with the
	 * current sessionUrl.
	 */
	private static CookieStore sessionStore = new CookieStore();
	private static String logTag = SessionManager.class.getSimpleName();

	/**
	 * Looks up an instance by external id and caches it in asset only when the server returns
	 * exactly one match. Zero or several matches are reported as NOT_FOUND.
	 */
	public static void fetchInstanceByExternalId(final String externalId, final ErrorCallback callback) {

 	    checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/InstanceManagement/api/v2/Instances");
				try {
					request.addParameter("ExternalId", externalId);

					new RequestTask() {

						@Override
						public void onPostExecute(ResponseStatus status) {
							if (status == ResponseStatus.FINISHED) {
								List<Asset> instanceList = Asset.parseInstanceList(status.message);
								// A list of two matching instances is treated like an empty one,
								// so asset is never set to an ambiguous result.
								if (instanceList.size() == 1) {
									asset = instanceList.get(0);
									callback.onFinished();
								}
								else {
									callback.onError(ErrorCode.NOT_FOUND);
								}
							}
							else {
								callback.onError(convertStatus(status));
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
				}
				catch (UnsupportedEncodingException e) {
					// parameter encoding failed; no request is sent
				}
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Filters assets by manufacturer product number and serial number and replaces the shared
	 * assets list. fetchOnboardedAssets writes the same field, so whichever response arrives last
	 * wins.
	 */
	public static void fetchAssetBySerial(final String serialNumber, final String manufacturerProductNumber, final ErrorCallback callback) {

		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/AssetManagement/api/assets");
				try {
					request.addParameter("manufacturerProductNumber", manufacturerProductNumber);
					request.addParameter("serialNumber", serialNumber);

					new RequestTask() {

						@Override
						public void onPostExecute(ResponseStatus status) {
							if (status == ResponseStatus.FINISHED) {
								assets = Asset.parseAssetList(status.message);
								callback.onFinished();
							}
							else {
								callback.onError(convertStatus(status));
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// An encoding failure still ends the call through the callback here, so the
					// caller is not left waiting.
					callback.onError(app.network.ErrorCode.ERROR);
				}
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Returns the list from the last successful fetchEquipmentOptions call, or null if none has
	 * succeeded yet.
	 */
	public static List<AssetReplacementReason> getEquipmentOptions() {
		return equipmentOptions;
	}

	/**
	 * Returns whichever of fetchAssetBySerial or fetchOnboardedAssets last succeeded.
	 */
	public static List<Asset> getAssets() {
		return assets;
	}

	public static List<BoxReplacementReason> getAgentOptions() {
		return agentOptions;
	}

	public static MotorData getDigitalTwin() {
		return digitalTwin;
	}

	public static List<MotorReplacementReason> getMotorOptions() {
		return motorOptions;
	}

	public static String getTenantName() {
		return tenantName;
	}

	public static String getSessionUrl() {
		return sessionUrl;
	}

	/**
	 * Raw response body from the last successful onboardAsset or replaceAgent call.
	 */
	public static String getOnboardingResult() {
		return onboardingResult;
	}

	public static ApplicationCatalog getOnboardingOptions() {
		return onboardingOptions;
	}
	
	public static Asset getAsset() {
        return asset;
    }
	
    public static DeviceInfo getMachineData() {
        return machineData;
    }

    /**
     * Only checks that a base URL is set; whether the server still accepts the session is learned
     * only from the probe in checkRightsThenRun.
     */
    public static boolean isLoggedIn2() {
		return sessionUrl != null;
	}


	/**
	 * Clearing sessionUrl first makes later calls fail fast with NO_LOGIN. The WebView cookie jar
	 * is emptied and flushed too, so stored web cookies do not outlive the app's own store.
	 */
	public static void logout() {
		sessionUrl = null;
		sessionStore.clear();
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
		CookieManager.getInstance().removeSessionCookies(null);
	}

	/**
	 * Runs the offboarding task once the rights probe passes. The task's progress values are
	 * forwarded to the listener as they arrive.
	 */
	public static void offboardAsset(final AgentRegistration registration, final RequestListener listener) {
		listener.onFinished();

		final int[] progress = new int[1];
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				// The session cookies, XSRF token and base URL reach the task through these
				// setters on the registration object, because the task receives only that object.
				registration.setAgentDescription(sessionStore.getCookies(sessionUrl));
				registration.setAgentNotes(sessionStore.getXsrfToken(sessionUrl));
				registration.setAgentName(sessionUrl);

				new OffboardingTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							listener.onStart();
						}
						else {
							listener.onError(app.network.ErrorCode.fromResponseStatus(status));
						}
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						// Progress values can be null, and only non-null ones are passed on and
						// recorded.
						if (values[0] != null) {
							listener.onProgress(values[0]);
							progress[0] = values[0];
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, registration);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				listener.onError(errorCode);
			}
		});
	}

	/**
	 * Onboards an asset through OnboardingTask and keeps the raw response in onboardingResult
	 * before signalling success.
	 */
	public static void onboardAsset(final AssetRegistration registration, final RequestCallback callback) {
		callback.onCancel();
		final int[] progress = new int[1];
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				// As in offboardAsset, the session cookies, token and base URL travel to the task
				// through the registration's setters.
				registration.setAssetReference(sessionStore.getCookies(sessionUrl));
				registration.setComment(sessionStore.getXsrfToken(sessionUrl));
				registration.setSerialNumber(sessionUrl);

				new OnboardingTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							onboardingResult = status.message;
							callback.onSuccess();
						}
						else {
							callback.onError(app.network.ErrorCode.fromResponseStatus(status));
						}
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						if (values[0] != null) {
							callback.onProgress(values[0]);
							progress[0] = values[0];
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, registration);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Sends the agent replacement as a PUT with a JSON body. Unlike the other replace calls, it
	 * also stores the response body in onboardingResult.
	 */
	public static void replaceAgent(final BoxReplacement replacement, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/registration/api/replace/agent");
				request.setBody(replacement.toJson());

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							onboardingResult = status.message;
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * PUTs the asset replacement JSON. Only success or failure is reported, and nothing is cached.
	 */
	public static void replaceGenericVibrationMonitoring(final AssetReplacement replacement, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/registration/api/replace/genericVibrationMonitoring");
				request.setBody(replacement.toJson());

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * PUTs the motor replacement report JSON. The response body is not kept.
	 */
	public static void replaceMotor(final MotorReplacementReport report, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/registration/api/replace/motor");
				request.setBody(report.toJson());

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Uploads images for the given uuid through UploadTask. The session cookies go in through
	 * setVersion and the XSRF token through setCertificate, since CloudConnection carries them
	 * instead of an ApiRequest.
	 */
	public static void uploadAssetImages(final List images, final String uuid, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				CloudConnection connection = new CloudConnection(images, uuid);
				connection.setVersion(sessionStore.getCookies(sessionUrl));
				connection.setCertificate(sessionStore.getXsrfToken(sessionUrl));
				connection.setUrl(sessionUrl + "/AssetManagement/api/assets/images");

				new UploadTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connection);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Activates automatic firmware update for one agent with a PUT that has an empty body.
	 */
	public static void activateAutoFwUpdate(final String agentId, final ErrorCallback callback) {
        checkRightsThenRun(new ErrorCallback() {

            @Override
			public void onFinished() {
                ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
                request.setCookies(sessionStore.getCookies(sessionUrl));
                request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
                // agentId is placed into the path as given, without encoding.
                request.setUrl(sessionUrl + "/SettingsManagement/api/v2/Agents/" + agentId + "/AutoFwUpdate/Activate");
                request.setBody("");

                new RequestTask() {

                    @Override
                    public void onPostExecute(ResponseStatus status) {
                        if (status == ResponseStatus.FINISHED) {
                            callback.onFinished();
                        }
                        else {
                            callback.onError(convertStatus(status));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }

            @Override
			public void onError(app.network.ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }


	/**
	 * The tenantName parameter shadows the static field, which this method leaves unchanged. Both
	 * values go only to the cookie store, which then logs its contents.
	 */
	public static void saveCredentials(String userName, String tenantName) {
		sessionStore.storeCookies(userName, tenantName);
		sessionStore.logCookies();
	}

	/**
	 * Sets the base URL as given, without the validation, tenant extraction or trailing slash
	 * trimming that setTenantOrOnboardingUrl does.
	 */
	public static void setSessionUrl(String tempSessionUrl) {
		SessionManager.sessionUrl = tempSessionUrl;
	}

	public static boolean setTenantOrOnboardingUrl(String tenantOrOnbaordingUrl) {
		if (tenantOrOnbaordingUrl == null || tenantOrOnbaordingUrl.isEmpty()) {
			return false;
		}

		if (tenantOrOnbaordingUrl.startsWith("https://")) {
			sessionUrl = tenantOrOnbaordingUrl;
			if (! extractTenantName()){
				// Resetting to null undoes the assignment above, so a rejected URL leaves the app
				// logged out rather than pointing at a half-valid address.
				sessionUrl = null;
				return false;
			}
		}
		else {
			tenantName = tenantOrOnbaordingUrl;
			sessionUrl = "https://" + tenantOrOnbaordingUrl + GalriNoConstants.DEFAULT_MSPH_PATH_SUFFIX;
		}

		if (sessionUrl.endsWith("/")) {
			sessionUrl = sessionUrl.substring(0, sessionUrl.length() - 1);
		}

		return true;
	}

	/**
	 * Gate used by every public network operation. With no sessionUrl it reports NO_LOGIN at once
	 * without sending anything. Otherwise it sends a GET to the onboarding options endpoint as a
	 * probe and calls callback.onFinished only when that succeeds, so each operation costs two
	 * round trips. The probe's response body is discarded.
	 */
	public static void checkRightsThenRun(final ErrorCallback callback) {
		if (!isLoggedIn2()) {
			callback.onError(ErrorCode.NO_LOGIN);
			return;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		request.setCookies(sessionStore.getCookies(sessionUrl));
		request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
		request.setUrl(sessionUrl + "/registration/api/onboarding/options/v2");

		new RequestTask() {

			@Override
			public void onPostExecute(ResponseStatus status) {

				if (status == ResponseStatus.FINISHED) {

					callback.onFinished();
				}
				else if (status == ResponseStatus.NO_RIGHTS){

					callback.onError(ErrorCode.NO_RIGHTS);
				}
				else {
					//login expired
					logout();
					callback.onError(ErrorCode.LOGIN_EXPIRED);
				}
			}	
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public static void clearStore() {
		sessionStore.clear();
	}

	/**
	 * Maps a request status to the error handed to callers. Statuses not listed, such as FINISHED
	 * or ones with no counterpart, become the generic ERROR.
	 */
	private static ErrorCode convertStatus(ResponseStatus status) {

		switch (status) {

			case NOT_FOUND:
				return ErrorCode.NOT_FOUND;
			case MOTOR_CREATED_BY_OTHER_TENANT:
				return ErrorCode.MOTOR_CREATED_BY_OTHER_TENANT;
			case NOT_AUTHORIZED:
				return ErrorCode.NOT_AUTHORIZED;
			case NOT_ACCEPTABLE:
				return ErrorCode.NOT_ACCEPTABLE;
			case ALREADY_DEFINED:
				return ErrorCode.ALREADY_DEFINED;
			case UPDATE_APP:
				return ErrorCode.UPDATE_APP;
			case UPDATE_FW:
				return ErrorCode.UPDATE_FW;
			case QUOTA_EXCEEDED:
				return ErrorCode.QUOTA_EXCEEDED;
			case NO_RIGHTS:
				return ErrorCode.NO_RIGHTS;
			case TIMEOUT:
				return ErrorCode.TIMEOUT;
			case SHARING_ASSET:
				return ErrorCode.SHARING_ASSET;
			case CREATION_FAILED:
				return ErrorCode.CREATION_FAILED;
			case PLAUSICHECK_FAILED:
				return ErrorCode.PLAUSICHECK_FAILED;
			case INTERNAL_SERVER_ERROR:
				// The server message is written onto the INTERNAL_ERROR object itself. That object
				// is the same one each time, so the text stays on it until the next internal error
				// overwrites it.
				ErrorCode errorCode = ErrorCode.INTERNAL_ERROR;
				errorCode.message = status.message;
				return errorCode;

			default:
				return ErrorCode.ERROR;
		}
	}

	/**
	 * Posts the motor's JSON to create a digital twin, with the additional plausibility check
	 * switched on in the caller's MotorData object. On failure with a detail body, it turns the
	 * server's per-operating-point errors into FormattedText entries on the returned ErrorCode.
	 */
	public static void createDigitalTwin(final MotorData motor, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				// This flag is set on the passed-in object, so it stays set after the call
				// returns.
				motor.setCheckAdditionalPlausibility(true);
				request.setBody(motor.toJson());
				request.setUrl(sessionUrl + "/Iqdigitaltwin/v2/machine");

				new RequestTask(){

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							callback.onFinished();
						}
						else {
							// Without a detail body the plain converted error is reported, with no
							// details added.
							if (status.details != null && !status.details.isEmpty()) {
								ErrorCode errorCode = convertStatus(status);
								JSONParser parser = new JSONParser();
								// convertStatus hands back the same ErrorCode object for a given
								// status, so details from an earlier failure must be cleared
								// before adding new ones.
								errorCode.details.clear();
								try {
									JSONObject jsonObject = (JSONObject) parser.parse(status.details);

									if (status == ResponseStatus.CREATION_FAILED) {
										// The detail body is expected to hold an errors array.
										// Entries that are not JSON objects, or whose code matches
										// no case, are skipped silently.
										JSONArray array = (JSONArray) jsonObject.get("errors");

										for (Object object : array) {
											if (object instanceof JSONObject) {

												String code = (String) ((JSONObject) object).get("code");

												switch(code) {

													case "iqfleet.iqdigitaltwin.powerfactorparameterfailed" :
														// value is read as a Double and truncated to an int,
														// so 92.7 shows as 92. operatingpointIndex is read
														// as a Long, so 3 shows as 3.
														errorCode.details.add(new FormattedText(ReplacementStrings.wizard_fragment_misavia_creation_error_wrong_pf, "" + (((Double) ((JSONObject) object).get("value")).intValue()), "" + (((Long) ((JSONObject) object).get("operatingpointIndex")).intValue())));
														break;
													case "iqfleet.iqdigitaltwin.efficiencyparameterfailed" :
														errorCode.details.add(new FormattedText(ReplacementStrings.wizard_fragment_misavia_creation_error_wrong_ef, "" + (((Double) ((JSONObject) object).get("value")).intValue()), "" + (((Long) ((JSONObject) object).get("operatingpointIndex")).intValue())));
														break;
													case "iqfleet.iqdigitaltwin.allparameterfailed" :
														errorCode.details.add(new FormattedText(ReplacementStrings.wizard_fragment_misavia_creation_error_inconsistent_op, "" + (((Long) ((JSONObject) object).get("operatingpointIndex")).intValue())));
														break;
												}
											}
										}
									}

									// Only CREATION_FAILED and PLAUSICHECK_FAILED are examined.
									// For any other status with details, the body is parsed but
									// nothing is added.
									if (status == ResponseStatus.PLAUSICHECK_FAILED) {
										JSONArray array = (JSONArray) jsonObject.get("errors");

										for (Object object : array) {
											if (object instanceof JSONObject) {

												String code = (String) ((JSONObject) object).get("code");

												switch(code) {

													case "iqfleet.iqdigitaltwin.calculationerror" :
														// The error type string is passed through as it
														// comes from the server.
														errorCode.details.add(new FormattedText(ReplacementStrings.wizard_fragment_misavia_creation_error_calc_error, (String) ((JSONObject) object).get("errortype")));
														break;
													case "iqfleet.iqdigitaltwin.operatingpointplausibilitycheckfailed" :
														errorCode.details.add(new FormattedText(ReplacementStrings.wizard_fragment_misavia_creation_error_op_plauscheck_failed, "" + (((Long) ((JSONObject) object).get("operatingpointIndex")).intValue())));
														break;
												}
											}
										}
									}

								} catch (ParseException e) {
									// If the details cannot be parsed, the error is still
									// reported, but with an empty details list.
									e.printStackTrace();
								}
								callback.onError(errorCode);
							}
							else {
								callback.onError(convertStatus(status));
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}
	
	/**
	 * Posts the motor's raw JSON to the same machine endpoint as createDigitalTwin, without
	 * setting the plausibility flag, and keeps the response as machineData.
	 */
	public static void createMachineData(final MotorData motor, final ErrorCallback callback) {
        checkRightsThenRun(new ErrorCallback() {

            @Override
			public void onFinished() {
                ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
                request.setCookies(sessionStore.getCookies(sessionUrl));
                request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
                request.setBody(motor.getRawData().toJSONString());
                request.setUrl(sessionUrl + "/Iqdigitaltwin/v2/machine");

                new RequestTask() {

                    @Override
                    public void onPostExecute(ResponseStatus status) {
                        if (status == ResponseStatus.FINISHED) {
                            machineData = new DeviceInfo(status.message);
                            callback.onFinished();
                        }
                        else {
                            callback.onError(convertStatus(status));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }

            @Override
			public void onError(app.network.ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }


	private static boolean extractTenantName() {
		String host = sessionUrl.substring(8);
		String[] parts = host.split("-");
		if (parts.length < 2) {
			return false;
		}
		else {
			String tempTenantName = parts[0];
			if (tempTenantName != null) {
				tenantName = tempTenantName;
			}
			return true;
		}
	}

	/**
	 * Loads equipment replacement reasons into equipmentOptions.
	 */
	public static void fetchEquipmentOptions(final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));

				request.setUrl(sessionUrl + "/registration/api/replace/equipment/options");

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							equipmentOptions = AssetReplacementReason.parseList(status.message);
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Loads agent replacement reasons into agentOptions.
	 */
	public static void fetchAgentOptions(final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));

				request.setUrl(sessionUrl + "/registration/api/replace/agent/options");

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							agentOptions = BoxReplacementReason.parseList(status.message);
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Fetches the digital twin for a serial number and product number, asking the server to check
	 * the template as well, and caches the parsed MotorData.
	 */
	public static void fetchDigitalTwin(final String serialNumber, final String manufacturerProductNumber, final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				try {
					request.addParameter("serialNumber", serialNumber);
					request.addParameter("manufacturerProductNumber", manufacturerProductNumber);
					request.addBooleanParameter("checkTemplate", true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));

				request.setUrl(sessionUrl + "/Iqdigitaltwin/v2/machine");

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							try {
								// If the response cannot be turned into MotorData, the error is
								// reported and digitalTwin keeps its previous value.
								digitalTwin = new MotorData(status.message);
							} catch (IllegalArgumentException e) {
								callback.onError(ErrorCode.ERROR);
								return;
							}
							callback.onFinished();
						}
						else {
							if (status == ResponseStatus.NOT_FOUND) {
								// A miss where both numbers are equal after trimming is reported
								// as NO_TEMPLATE instead of NOT_FOUND. For example, serial " X1 "
								// and product number "X1" give NO_TEMPLATE.
								if (serialNumber.trim().equals(manufacturerProductNumber.trim())) {
									callback.onError(ErrorCode.NO_TEMPLATE);
								} else{
									callback.onError(ErrorCode.NOT_FOUND);
								}
							}
							else {
								callback.onError(convertStatus(status));
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Loads motor replacement reasons into motorOptions.
	 */
	public static void fetchMotorOptions(final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));

				request.setUrl(sessionUrl + "/registration/api/replace/motor/options");

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							motorOptions = MotorReplacementReason.parseList(status.message);
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Fetches all assets from the same URL as fetchAssetBySerial, but without filter parameters,
	 * and overwrites the shared assets list.
	 */
	public static void fetchOnboardedAssets(final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/AssetManagement/api/assets");
				request.addIdSuffix("fetchOnboardedAssets");
				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							assets = Asset.parseAssetList(status.message);
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	/**
	 * Uses the same endpoint as the rights probe in checkRightsThenRun, but parses the body into
	 * onboardingOptions instead of discarding it.
	 */
	public static void fetchOnboardingOptions(final ErrorCallback callback) {
		checkRightsThenRun(new ErrorCallback() {

			@Override
			public void onFinished() {
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setCookies(sessionStore.getCookies(sessionUrl));
				request.setXsrfToken(sessionStore.getXsrfToken(sessionUrl));
				request.setUrl(sessionUrl + "/registration/api/onboarding/options/v2");

				new RequestTask() {

					@Override
					public void onPostExecute(ResponseStatus status) {
						if (status == ResponseStatus.FINISHED) {
							onboardingOptions = ApplicationCatalog.parse(status.message);
							callback.onFinished();
						}
						else {
							callback.onError(convertStatus(status));
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

}
