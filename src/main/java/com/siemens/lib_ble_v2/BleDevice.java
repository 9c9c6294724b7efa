/*
 * Represents one BLE device and runs every command exchange with it over a BleDeviceConnection.
 * Many commands follow one pattern. They register a ProgressListener for the device's result
 * codes, arm a Timer that removes that listener and reports TIMEOUT, then send the command. The
 * first notification cancels the timer and maps the ErrorCode to a BleError. Parameter reads and
 * writes run as chains of groups driven by DataWriteCallback and EngineWriteCallback, which share
 * this object's connection, engineDataValid and firmwareVersion. Log sync alternates between
 * loadLogs() and loadPens(), coordinated through the shared busy, logRequested and cachedLogs
 * fields.
 */
package com.siemens.lib_ble_v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;
import log.LogEntry;

/**
 * internal Device Object
 */
public class BleDevice {
  static final String TAG = "x";
  /**
   * Package-private so the callback and timer classes can reach it. It is null before connect(),
   * after disconnect() and after updateState(DISCONNECTED), which is why each timeout task checks
   * it before removing its listener.
   */
  BleDeviceConnection connection = null;
  /**
   * stops the running log loading
   */
  private boolean busy;
  /**
   * getAddress2() and getName() dereference this without a check, so setDevice() must be called
   * before them; equals() and hashCode() accept null.
   */
  private BluetoothDevice device;
  /**
   * advertising Data
   */
  private AdvertisingData listener;
  /**
   * was device paired?
   */
  private boolean paired;
  /**
   * Stored only by pairWithValue() and returned by getValue().
   */
  private int value;
  private long timestamp;
  /**
   * connection state listeners
   */
  private List stateListeners = new ArrayList();
  /**
   * connection state
   */
  private ConnectionListener.ConnectionState state = ConnectionListener.ConnectionState.DISCONNECTED;
  /**
   * loggedIn
   */
  private boolean loggedIn = false;
  /**
   * Written by DataWriteCallback after a BleCommand.getSyCfg read, copied from
   * DeviceParameter.FW_VERSION; empty until then.
   */
  String firmwareVersion = "";
  private String pendingResponse = null;

  /**
   * Set by requestLogs(). While set, a response that arrives during busy is kept in cachedLogs,
   * and the next loadLogs() asks for nextLogs instead of starting over with get10Log.
   */
  private boolean logRequested = false;
  /**
   * Raw response text captured while busy. loadCachedLogs() clears it before parsing, so it is
   * never replayed.
   */
  private String cachedLogs = null;
  /**
   * Set by DataWriteCallback when a getEnSet response carries the marker values it checks; cleared
   * by a successful offboard() or factoryReset().
   */
  boolean engineDataValid = false;
  /**
   * Set by login() when the accepted password is exactly six digits.
   */
  private boolean pinValid = false;

  /**
   * Fields are filled later through setDevice(), setListener() and connect().
   */
  public BleDevice() {
  }

  public boolean isEngineDataValid() {
    return engineDataValid;
  }

  public boolean isPaired() {
    return paired;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  /**
   * Rejects a country code of "0" before contacting the device; if COUNTRYCODE is not yet valid,
   * the scan goes ahead.
   */
  public void loadVisibleWifi(final ResultListener listener) {
    if (DeviceParameter.COUNTRYCODE.isValid() && ((String) DeviceParameter.COUNTRYCODE.getValue()).equals("0")) {
      listener.onError(BleError.DATA_INCORRECT);
      return;
    }
    // timer guards the 30 s wait for the reply. delayTask carries VisibleWifiCallback's 2 s wait
    // before the list is reported, and is cancelled below if the device reports no WiFi.
    final Timer timer = new Timer();
    final Timer delayTask = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode code) {
        Log.d(TAG, "Received Notification for load Visible Wifi: " + code);
        // Any notification ends the 30 s wait, so TIMEOUT is not reported after it.
        timer.cancel();
        switch (code) {
          case WIFI_NOT_AVAILABLE:
            listener.onError(BleError.WIFI_NOT_AVAILABLE);
            // Cancelling the delay timer stops the pending list report, so the caller gets the
            // error alone.
            delayTask.cancel();
            break;
          default:
            break;
        }
      }
    };
    VisibleWifiCallback onStart = new VisibleWifiCallback(this, timer, delayTask, progressListener, listener);
    // Registered before the command goes out, so a WIFI_NOT_AVAILABLE sent right after the request
    // is not missed.
    connection.addNotifyListener(new ErrorCode[]{ErrorCode.WIFI_NOT_AVAILABLE}, true, progressListener);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        // Reports TIMEOUT 30 s after the send when neither the reply nor a notification has
        // cancelled this timer.
        listener.onError(BleError.TIMEOUT);
      }
    }, 30000L);
    // The reply is handled by onStart, which cancels timer and schedules the list report on
    // delayTask.
    connection.sendStringQueued(BleCommand.getVisWf.getName(), true, onStart);
  }

  public void secureDevice(final ResultCallback callback) {
    // Flags the connection with setUserDisconnect(true) before DoSecure is sent. A null result
    // means failure; any other result means success.
    connection.setUserDisconnect(true);
    connection.sendStringWithCallback(BleCommand.DoSecure.getName(), new ObjectCallback() {
      @Override
      public void onComplete() {
      }

      @Override
      public void onResult(Object result) {
        if (result == null) callback.onError(BleError.GENERAL_ERROR);
        else {
          callback.onSuccess();
        }
      }
    });
  }

  /**
   * Sends {GetLogin name: {"user", "password"}} as JSON and waits up to 10 s for NO_ERRO,
   * LOGIN_FAILED or LOGIN_LIMIT. NO_ERRO sets loggedIn; every other code clears it.
   */
  public void login(final String user, final String password, final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for login: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            loggedIn = true;
            // pinValid only turns true here. "123456" sets it, while "12345" or "12a456" do not. A
            // later login with another password leaves an earlier true in place.
            if (password.length() == 6 && password.matches("[0-9]+")) {
              pinValid = true;
            }
            callback.onSuccess();
            break;
          case LOGIN_LIMIT:
            loggedIn = false;
            callback.onError(BleError.LOGIN_LIMIT);
            break;
          default:
            loggedIn = false;
            callback.onError(BleError.LOGIN_FAILED);
            break;
        }
      }
    };
    final JSONObject main = new JSONObject();
    JSONObject inner = new JSONObject();
    inner.put("user", user);
    inner.put("password", password);
    main.put(BleCommand.GetLogin.getName(), inner);
    // Armed before the listener is added and the JSON sent; if no code arrives in 10 s, the
    // listener is dropped and TIMEOUT reported.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 10000L);
    connection.addNotifyListener(new ErrorCode[]{ErrorCode.NO_ERRO, ErrorCode.LOGIN_FAILED, ErrorCode.LOGIN_LIMIT}, true, progressListener);
    connection.sendJson(main.toJSONString(), false);
  }

  /**
   * Starts a sync with StartSyn and waits up to 60 s. NO_ERRO marks the advertising data as
   * paired, the WiFi and MCL codes map to their own errors, and anything else is GENERAL_ERROR.
   */
  public void syncMsph(final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for msph sync: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            // Runs after callback.onSuccess(), so code in that callback still sees the old paired
            // flag on getVersion().
            getVersion().paired = true;
            break;
          case WIFI_NOT_AVAILABLE:
            callback.onError(BleError.WIFI_NOT_AVAILABLE);
            break;
          case WIFI_CONN_ERROR:
            callback.onError(BleError.SYNC_FAILED_WIFI);
            break;
          case MCL_ERROR:
            callback.onError(BleError.SYNC_FAILED_MCL);
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 60000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.WIFI_NOT_AVAILABLE, ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR,
      ErrorCode.WIFI_CONN_ERROR, ErrorCode.MCL_ERROR
    }, true, progressListener);
    connection.sendString(BleCommand.StartSyn.getName());
  }

  /**
   * Clears loggedIn before telling listeners, so they already see the device as logged out.
   */
  public void disconnectListeners() {
    loggedIn = false;
    // Iterates over a copy, so a listener may remove itself from stateListeners during its
    // callback without breaking the loop.
    for (ConnectionListener listener : new ArrayList<ConnectionListener>(stateListeners)) {
      listener.onDisconnected();
    }
  }

  public void reconnectListeners() {
    // Also clears loggedIn, although listeners are told onLoginFinished().
    loggedIn = false;
    for (ConnectionListener listener : new ArrayList<ConnectionListener>(stateListeners)) {
      listener.onLoginFinished();
    }
  }

  public void offboard(final ResultCallback callback) {
    // Fails at once with GENERAL_ERROR when there is no connection.
    if (connection == null) {
      callback.onError(BleError.GENERAL_ERROR);
      return;
    }
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for offboard: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            // On success, local state is reset before the caller hears of it: engine data marked
            // invalid, every DeviceParameter reset and cached log text dropped.
            engineDataValid = false;
            DeviceParameter.resetAll();
            clearCachedLogs();
            callback.onSuccess();
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 10000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR,
      ErrorCode.DATA_INCORRECT
    }, true, progressListener);
    connection.sendString(BleCommand.OFFBOARD.getName());
  }

  /**
   * Onboarding is reported in stages through managerListener.onDeviceFound(). STARTED comes when
   * the asset data has been sent and UPLOADED_ONBOARD_DATA when the device replies.
   * ONBOARD_DATA_PROCESSED and the engine write follow on NO_ERRO. Failures end in onDataRead()
   * with a LogSource or null.
   */
  public void onboard(final AssetInfo assetInfo, final ManagerListener managerListener) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for onboarding: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            // NO_ERRO without asset request data ends with a DATA_INCORRECT LogSource. With data,
            // the engine settings are written and writeEngineSettings() reports the rest.
            final String engineData = assetInfo.getAssetRequestData();
            if (engineData != null && !engineData.isEmpty()) {
              final OnboardingStep nextStep = OnboardingStep.ONBOARD_DATA_PROCESSED;
              Log.d(TAG, "uploading following engine Data: " + engineData);
              managerListener.onDeviceFound(nextStep);
              writeEngineSettings(engineData, managerListener);
            } else {
              managerListener.onDataRead(new LogSource(LogSource.SourceMode.DATA_INCORRECT));
            }
            break;
          default:
            // Any other code reads the pen log to find the cause. Entries are collected as they
            // arrive, and loadPens() calls onSyncError when the log ends.
            final List<LogEntry> list = new ArrayList<>();
            loadPens(new SyncListener() {
              @Override
              public void onStart() {
              }

              @Override
              public void onWifiListReceived(List list) {

              }

              @Override
              public void onDataReceived(List dataReceived) {
                list.addAll(dataReceived);
              }

              @Override
              public void onFinished() {
                // onFinished comes from a parse failure or an unexpected reply, so no cause is
                // reported.
                managerListener.onDataRead(null);
              }

              @Override
              public void onSyncError() {
                Log.d(TAG, "loaded Logs size: " + list.size());
                // The first entry whose isKnown() is true becomes the reported cause; if none
                // matches, onDataRead(null) is sent.
                boolean found = false;
                for (LogEntry entry : list) {
                  Log.d(TAG, "checking log: " + entry.getId() + ", " + entry.getVal1() + ", " + entry.getVal2());
                  if (entry.isKnown()) {
                    found = true;
                    managerListener.onDataRead(new LogSource(entry));
                    break;
                  }
                }
                if (!found) managerListener.onDataRead(null);
              }
            });
        }
      }
    };
    ObjectCallback onStart = new ObjectCallback() {
      @Override
      public void onComplete() {
        final OnboardingStep nextStep = OnboardingStep.STARTED;
        Log.d(TAG, "onStart for " + BleCommand.On_Board.getName());
        managerListener.onDeviceFound(nextStep);
      }

      @Override
      public void onResult(Object result) {
        // The 60 s wait starts only once the device has answered the upload, not when it was sent.
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (connection != null) {
              connection.removeNotifyListener(progressListener);
            }
            if (managerListener != null) {
              managerListener.onDataRead(new LogSource(LogSource.SourceMode.TIMEOUT));
            }
          }
        }, 60000L);
        final OnboardingStep nextStep = OnboardingStep.UPLOADED_ONBOARD_DATA;
        managerListener.onDeviceFound(nextStep);
        // Listens for every code from ErrorCode.errorCodes(), so any result ends the wait.
        connection.addNotifyListener(ErrorCode.errorCodes(), true, progressListener);
      }
    };
    Log.d(TAG, "sending: " + assetInfo.getDataSource().toJson());
    connection.sendJsonWithCallback(assetInfo.getDataSource().toJson(), true, onStart, false);
  }

  /**
   * setParseFailed() sets busy, so a running log loop stops parsing. Because logRequested is now
   * set, that loop keeps its next response in cachedLogs for the following loadLogs().
   */
  public void requestLogs() {
    logRequested = true;
    setParseFailed();
  }

  public void rebootDevice(final ResultCallback callback) {
    // Same exchange as secureDevice(), with DoReboot.
    connection.setUserDisconnect(true);
    connection.sendStringWithCallback(BleCommand.DoReboot.getName(), new ObjectCallback() {
      @Override
      public void onComplete() {
      }

      @Override
      public void onResult(Object result) {
        if (result == null) callback.onError(BleError.GENERAL_ERROR);
        else {
          callback.onSuccess();
        }
      }
    });
  }

  public void removeListener(ConnectionListener listener) {
    // addListener() keeps the list free of duplicates, so removing one occurrence detaches the
    // listener fully.
    if (stateListeners.contains(listener)) {
      stateListeners.remove(listener);
    }
  }

  /**
   * Waits up to 5 s. On NO_ERRO, the battery level is set locally to "100" and
   * getVersion().disabled is set before success is reported.
   */
  public void replaceBattery(final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for battery Replacement: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            DeviceParameter.BATT_LEVEL.setValue("100");
            BleDevice.this.getVersion().disabled = true;
            callback.onSuccess();
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 5000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR,
      ErrorCode.DATA_INCORRECT
    }, true, progressListener);
    connection.sendString(BleCommand.BattRepl.getName());
  }

  public void clearCachedLogs() {
    // Also drops a pending log request, so the next loadLogs() starts with get10Log.
    cachedLogs = null;
    logRequested = false;
  }

  /**
   * Sends FacResDF and waits up to 20 s; only NO_ERRO succeeds, and it clears engineDataValid.
   */
  public void factoryReset(final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for factory Reset1: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            engineDataValid = false;
            callback.onSuccess();
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 20000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR,
      ErrorCode.DATA_INCORRECT
    }, true, progressListener);
    connection.sendString(BleCommand.FacResDF.getName());
  }

  public void factoryResetPassword(final String password, final ResultCallback callback) {
    // API version 0 is refused without contacting the device. getVersion() must not be null here.
    if (getVersion().getApiVersion() == 0) {
      callback.onError(BleError.NOT_SUPPORTED);
      return;
    }

    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for facResPW: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            break;
          case DATA_INCORRECT:
            callback.onError(BleError.DATA_INCORRECT);
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    // Sent as {FacResPW name: {"wifipw": password}} with a 5 s limit. DATA_INCORRECT is passed
    // through; other failures become GENERAL_ERROR.
    final JSONObject main = new JSONObject();
    JSONObject inner = new JSONObject();
    inner.put("wifipw", password);
    main.put(BleCommand.FacResPW.getName(), inner);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 5000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR,
      ErrorCode.DATA_INCORRECT
    }, true, progressListener);
    connection.sendJson(main.toJSONString(), false);
  }

  @Override
  public boolean equals(Object o) {
    // Two objects are equal only when both carry a BluetoothDevice with the same address string;
    // if either has none, the result is false.
    if (o == null) return false;
    if (o.getClass() != this.getClass()) {
      return false;
    }
    final BleDevice other = (BleDevice) o;
    if (this.getDevice() != null && other.getDevice() != null) {
      if (!this.getDevice().getAddress().equals(other.getDevice().getAddress())) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Matches equals(): the address hash, or 0 without a device.
    return getDevice() != null ? getDevice().getAddress().hashCode() : 0;
  }

  /**
   * Replays the response kept by loadLogs() after requestLogs(), parsing it as a get10Log or
   * nextLogs reply in the same two formats as loadLogs(), but without the pen step. Without a
   * cached response it simply calls loadLogs().
   */
  public void loadCachedLogs(final SyncListener listener) {
    if (cachedLogs != null) {
      // API versions below 5 answer with an object of repeated "log" keys, read by streaming.
      // Version 5 and above answer with a JSON array under the command name.
      if (getVersion().getApiVersion() < 5) {
        try {
          JsonReader reader = new JsonReader(new StringReader(cachedLogs));
          // Cleared before parsing, so a failing parse is not retried on the next call.
          cachedLogs = null;
          reader.beginObject();
          String name = reader.nextName();
          Log.d(TAG, "name in JSON: " + name);
          // Any other top-level key sets busy and ends the sync with onFinished.
          if (!name.equals(BleCommand.get10Log.getName()) && !name.equals(BleCommand.nextLogs.getName())) {
            busy = true;
            listener.onFinished();
            return;
          }
          List list = new ArrayList();
          reader.beginObject();
          boolean error = false;
          while (reader.hasNext()) {
            if (reader.nextName().equals("log")) {
              reader.beginObject();
              LogEntry entry = new LogEntry(reader);
              // An empty entry marks the end of the log. The entries so far are delivered, even as
              // an empty list, then onSyncError reports completion.
              if (entry.isEmpty()) {
                error = true;
                if (!list.isEmpty()) {
                  Log.d(TAG, "adding temp logs, size " + list.size());
                }
                listener.onDataReceived(list);
                listener.onSyncError();
              } else {
                list.add(entry);
                reader.endObject();
              }
            }
          }
          // Continues only if the end was not reached and nothing set busy meanwhile. When reached
          // from loadLogs(), logRequested is still set, so loadLogs() asks for nextLogs.
          if (!error && !busy) {
            if (!list.isEmpty()) {
              listener.onDataReceived(list);
            }
            loadLogs(listener);
          }
        } catch (IOException e) {
          busy = true;
          listener.onFinished();
          e.printStackTrace();
        }
      } else {
        final JSONParser parser = new JSONParser();
        try {
          JSONObject main = (JSONObject) parser.parse(cachedLogs);
          cachedLogs = null;
          Set keys = main.keySet();
          BleCommand command = BleCommand.get10Log;
          JSONArray array;
          // Accepts either key; with neither present, the sync ends with onFinished.
          if (keys.contains(command.getName())) {
            array = (JSONArray) main.get(command.getName());
          } else {
            command = BleCommand.nextLogs;
            if (!keys.contains(command.getName())) {
              busy = true;
              listener.onFinished();
              return;
            }
            array = (JSONArray) main.get(command.getName());
          }
          List list = new ArrayList();
          boolean error = false;
          for (Object object : array) {
            final LogEntry entry = new LogEntry((JSONObject) object);
            // Unlike the streaming branch, an empty list is not delivered here before onSyncError.
            if (entry.isEmpty()) {
              error = true;
              if (!list.isEmpty()) {
                listener.onDataReceived(list);
              }
              listener.onSyncError();
            } else list.add(entry);
          }
          if (!error && !busy) {
            if (!list.isEmpty()) {
              listener.onDataReceived(list);
            }
            loadLogs(listener);
          }
        } catch (ParseException e) {
          cachedLogs = null;
          busy = true;
          listener.onFinished();
          e.printStackTrace();
        }
      }
    } else {
      // no logs cached, get new ones
      loadLogs(listener);
    }
  }

  /**
   * getVersion() returns the object set here. Log parsing, factoryResetPassword() and the visible
   * WiFi list read its API version, so it must be set before them.
   */
  public void setListener(AdvertisingData listener) {
    this.listener = listener;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public void setDevice(BluetoothDevice device) {
    this.device = device;
  }

  public String getAddress2() {
    // Throws NullPointerException when setDevice() has not been called.
    return device.getAddress();
  }

  public void setPaired(boolean paired) {
    this.paired = paired;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void pairWithValue(int value) {
    // Marks the device paired and stores value, which getValue() returns.
    paired = true;
    this.value = value;
  }

  public AdvertisingData getVersion() {
    return listener;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  /**
   * Writes SSID, password and encryption as DeviceParameter groups, then waits up to 40 s for the
   * device's result. CURRENT_PASSWORD is cleared on every outcome: notification, timeout or write
   * failure.
   */
  public void setWifi(final String ssid, final String password, final String encryption, final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for set wifi: " + error);
        timer.cancel();
        DeviceParameter.CURRENT_PASSWORD.clear();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            break;
          case WIFI_NOT_AVAILABLE:
            callback.onError(BleError.WIFI_NOT_AVAILABLE);
            break;
          case DATA_INCORRECT:
            callback.onError(BleError.DATA_INCORRECT);
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    // writeDataQueue() queues each distinct group once, in the order first seen here, and skips
    // parameters that are not user-modified.
    DeviceParameter[] params = new DeviceParameter[]{DeviceParameter.CURRENT_ENCRYPTION, DeviceParameter.CURRENT_SSID, DeviceParameter.CURRENT_PASSWORD};

    DeviceParameter.CURRENT_SSID.setValue(ssid);
    DeviceParameter.CURRENT_PASSWORD.setValue(password);
    DeviceParameter.CURRENT_ENCRYPTION.setValue(encryption);
    // The 40 s timer and the listener are set up only after every group is written, so the wait
    // counts from the last write. A write failure is passed straight through.
    writeDataQueue(params, new ResultCallback() {
      @Override
      public void onSuccess() {
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            DeviceParameter.CURRENT_PASSWORD.clear();
            if (connection != null) {
              connection.removeNotifyListener(progressListener);
            }
            callback.onError(BleError.TIMEOUT);
          }
        }, 40000L);
        connection.addNotifyListener(new ErrorCode[]{
          ErrorCode.NO_ERRO, ErrorCode.WIFI_CONN_ERROR, ErrorCode.GENERAL_ERROR,
          ErrorCode.DATA_INCORRECT, ErrorCode.MCL_ERROR, ErrorCode.WIFI_NOT_AVAILABLE
        }, true, progressListener);
      }

      @Override
      public void onError(BleError error) {
        DeviceParameter.CURRENT_PASSWORD.clear();
        callback.onError(error);
      }
    });
  }

  /**
   * Loads the event log in blocks, get10Log then nextLogs, and after the first block reads the
   * whole pen log through loadPens() before going on. Log blocks go to onDataReceived and pen
   * entries to onWifiListReceived; the end of the log, an empty entry, gives onSyncError. The
   * shared busy flag stops the chain. It is set on a null reply, a parse error, an unexpected key
   * or the log end, or from outside by requestLogs().
   */
  public void loadLogs(final SyncListener listener) {
    // Cleared here so an earlier stop does not block this run; loadPens() clears it too when it
    // starts.
    busy = false;
    // After requestLogs(), the response kept while stopped is parsed first instead of asking the
    // device again.
    if (logRequested && (cachedLogs != null)) {
      loadCachedLogs(listener);
      return;
    }
    // An array so the anonymous callback can set it; it records that the empty end entry was seen.
    final boolean[] done = new boolean[]{false};
    final ObjectCallback onStart = new ObjectCallback() {
      @Override
      public void onComplete() {
      }

      @Override
      public void onResult(Object result) {
        // Once busy, responses are no longer parsed; see the else branch.
        if (!busy) {
          if (result == null) {
            // A null reply ends the loop without telling the listener.
            busy = true;
          } else {
            Log.d(TAG, "Logs: " + result);
            if (getVersion().getApiVersion() < 5) {
              try {
                JsonReader reader = new JsonReader(new StringReader((String) result));
                reader.beginObject();
                String name = reader.nextName();
                Log.d(TAG, "name in JSON: " + name);
                if (!name.equals(BleCommand.get10Log.getName()) && !name.equals(BleCommand.nextLogs.getName())) {
                  busy = true;
                  listener.onFinished();
                  return;
                }
                List list = new ArrayList();
                reader.beginObject();
                while (reader.hasNext()) {
                  if (reader.nextName().equals("log")) {
                    reader.beginObject();
                    LogEntry entry = new LogEntry(reader);
                    if (entry.isEmpty()) {
                      done[0] = true;
                      if (!list.isEmpty()) {
                        Log.d(TAG, "adding temp logs, size " + list.size());
                      }
                      listener.onDataReceived(list);
                      listener.onSyncError();
                    } else {
                      list.add(entry);
                      reader.endObject();
                    }
                  }
                }
                if (!busy) {
                  // done means the list was already delivered at the end entry, so it is not sent
                  // twice.
                  if (!list.isEmpty() && !done[0]) {
                    listener.onDataReceived(list);
                  }
                  if (done[0]) {
                    busy = true;
                  } else {
                    // Only after the first block (get10Log) is the pen log read. When loadPens()
                    // signals its end through onSyncError, onStart is raised and nextLogs
                    // continues with this same callback.
                    if (name.equals(BleCommand.get10Log.getName())) {
                      final ObjectCallback self = this;
                      loadPens(new SyncListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onWifiListReceived(List list) {

                        }

                        @Override
                        public void onDataReceived(List dataReceived) {
                          listener.onWifiListReceived(dataReceived);
                        }

                        @Override
                        public void onFinished() {
                          listener.onFinished();
                        }

                        @Override
                        public void onSyncError() {
                          listener.onStart();
                          connection.sendStringQueued(BleCommand.nextLogs.getName(), true, self);
                        }
                      });
                    } else {
                      // Later blocks chain straight on, reusing this callback for each nextLogs
                      // reply.
                      connection.sendStringQueued(BleCommand.nextLogs.getName(), true, this);
                    }
                  }
                }
              } catch (IOException e) {
                busy = true;
                listener.onFinished();
                e.printStackTrace();
              }
            } else {
              // Same flow as the streaming branch, using the array format of API version 5 and
              // later.
              final JSONParser parser = new JSONParser();
              try {
                JSONObject main = (JSONObject) parser.parse((String) result);
                Set keys = main.keySet();
                BleCommand command = BleCommand.get10Log;
                JSONArray array;
                if (keys.contains(command.getName())) {
                  array = (JSONArray) main.get(command.getName());
                } else {
                  command = BleCommand.nextLogs;
                  if (!keys.contains(command.getName())) {
                    busy = true;
                    listener.onFinished();
                    return;
                  }
                  array = (JSONArray) main.get(command.getName());
                }
                String name = command.getName();
                List list = new ArrayList();
                for (Object object : array) {
                  final LogEntry entry = new LogEntry((JSONObject) object);
                  if (entry.isEmpty()) {
                    done[0] = true;
                    if (!list.isEmpty()) {
                      listener.onDataReceived(list);
                    }
                    listener.onSyncError();
                  } else list.add(entry);
                }
                if (!busy) {
                  if (!list.isEmpty() && !done[0]) {
                    listener.onDataReceived(list);
                  }
                  if (done[0]) {
                    busy = true;
                  } else {
                    if (name.equals(BleCommand.get10Log.getName())) {
                      final ObjectCallback self = this;
                      loadPens(new SyncListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onWifiListReceived(List list) {

                        }

                        @Override
                        public void onDataReceived(List dataReceived) {
                          listener.onWifiListReceived(dataReceived);
                        }

                        @Override
                        public void onFinished() {
                          listener.onFinished();
                        }

                        @Override
                        public void onSyncError() {
                          listener.onStart();
                          connection.sendStringQueued(BleCommand.nextLogs.getName(), true, self);
                        }
                      });
                    } else {
                      connection.sendStringQueued(BleCommand.nextLogs.getName(), true, this);
                    }
                  }
                }
              } catch (ParseException e) {
                busy = true;
                listener.onFinished();
                e.printStackTrace();
              }
            }
          }
        } else {
          // we receive data we don't care anymore.
          // keep data if a new sync request has been received
          if (logRequested) {
            Log.d(TAG, "Logs: " + result);
            cachedLogs = (String) result;
          }
        }
      }
    };
    // After requestLogs(), the device is asked for nextLogs, continuing where it was; otherwise
    // the log starts again with get10Log. Clearing the flag makes only this one request use it.
    final BleCommand command = logRequested ? BleCommand.nextLogs : BleCommand.get10Log;
    logRequested = false;
    connection.sendStringQueued(command.getName(), true, onStart);
  }

  /**
   * Reads the pen log block by block, get10Pen then nextpens with this same callback, until the
   * last block. Then onSyncError signals completion, which onboard() and loadLogs() rely on. A
   * null reply, unexpected key or parse error sets busy; the last two also call onFinished.
   */
  public void loadPens(final SyncListener listener) {
    busy = false;
    final boolean[] done = new boolean[]{false};
    final ObjectCallback onStart = new ObjectCallback() {
      @Override
      public void onComplete() {
      }

      @Override
      public void onResult(Object result) {
        // busy may be set by a stop in the log loop or by requestLogs(); later replies are then
        // ignored.
        if (busy) {
          return;
        }
        if (result == null) {
          busy = true;
        } else {
          Log.d(TAG, "Logs: " + result);
          JsonReader reader = new JsonReader(new StringReader((String) result));
          Log.d(TAG, "api Version: " + getVersion().getApiVersion());
          if (getVersion().getApiVersion() < 5) {
            try {
              reader.beginObject();
              String name = reader.nextName();
              Log.d(TAG, "name in JSON: " + name);
              if (!name.equals(BleCommand.get10Pen.getName()) && !name.equals(BleCommand.nextpens.getName())) {
                busy = true;
                listener.onFinished();
                return;
              }
              List list = new ArrayList();
              reader.beginObject();
              boolean error = false;
              while (reader.hasNext()) {
                if (reader.nextName().equals("log")) {
                  reader.beginObject();
                  LogEntry entry = new LogEntry(reader);
                  if (entry.isEmpty()) {
                    done[0] = true;
                    if (!list.isEmpty()) {
                      listener.onDataReceived(list);
                      // Reset after delivery, so these entries are not sent again after the loop.
                      list = new ArrayList();
                    }
                    listener.onSyncError();
                  } else {
                    list.add(entry);
                    reader.endObject();
                  }
                }
                // Set once per key read, so it stays false only for an empty block such as
                // {"get10Pen":{}}, which the next check treats as the end.
                error = true;
              }

              // no entries at all means the pen log is complete
              if (!error) {
                done[0] = true;
                listener.onSyncError();
              }
              if (!busy) {
                if (!list.isEmpty())
                  listener.onDataReceived(list);
                if (!done[0]) {
                  connection.sendStringQueued(BleCommand.nextpens.getName(), true, this);
                }
              }

            } catch (IOException e) {
              busy = true;
              listener.onFinished();
              e.printStackTrace();
            }
          } else {
            final JSONParser parser = new JSONParser();
            try {
              JSONObject main = (JSONObject) parser.parse((String) result);
              BleCommand command = null;
              JSONArray array = null;
              if (main.keySet().contains(BleCommand.get10Pen.getName())) {
                command = BleCommand.get10Pen;
                array = (JSONArray) main.get(command.getName());
              } else if (main.keySet().contains(BleCommand.nextpens.getName())) {
                command = BleCommand.nextpens;
                array = (JSONArray) main.get(command.getName());
              } else {
                busy = true;
                listener.onFinished();
                return;
              }
              List list = new ArrayList();
              // Counts every element, empty ones included, for the block-size test below.
              int count = 0;
              for (Object object : array) {
                Log.d(TAG, "parsing log: " + ((JSONObject) object).toJSONString());
                count++;
                final LogEntry entry = new LogEntry((JSONObject) object);
                if (entry.isEmpty()) {
                  done[0] = true;
                } else {
                  list.add(entry);
                }
              }
              // Example: a block of 7 entries ends the log, while a full block of 10 non-empty
              // entries asks for nextpens. complete keeps the final list from being delivered
              // twice.
              boolean complete = false;
              // fewer than 10 entries, or an empty entry, means the last block was received
              if (count < 10 || done[0]) {
                done[0] = true;
                listener.onDataReceived(list);
                listener.onSyncError();
                complete = true;
              }

              if (!busy) {
                if (!list.isEmpty()) {
                  if (!complete) {
                    listener.onDataReceived(list);
                  }
                }
                if (!done[0]) {
                  connection.sendStringQueued(BleCommand.nextpens.getName(), true, this);
                }
              }
            } catch (ParseException e) {
              busy = true;
              listener.onFinished();
              e.printStackTrace();
            }
          }
        }
      }
    };
    // The chain always starts over with get10Pen.
    connection.sendStringQueued(BleCommand.get10Pen.getName(), true, onStart);
  }

  public void setParseFailed() {
    // Only sets busy; requestLogs() uses this to stop a running log or pen loop.
    busy = true;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getName() {
    // Needs a device set through setDevice().
    return device.getName();
  }

  public int getValue() {
    return value;
  }

  /**
   * Listeners get the new and old state before the new one is stored; they are called from a copy
   * of the list, as a listener may remove itself. Repeating the current state does nothing.
   * DISCONNECTED drops the connection, so isClientReady() turns false and connect() builds a new
   * one.
   */
  public void updateState(ConnectionListener.ConnectionState state) {
    Log.d(TAG, "updating state: " + state);
    if (state != this.state) {
      for (ConnectionListener listener : new ArrayList<ConnectionListener>(stateListeners)) {
        listener.onStateChanged(state, this.state);
      }
      this.state = state;
      if (state == ConnectionListener.ConnectionState.DISCONNECTED) connection = null;
    }
  }

  /**
   * Sends nothing itself; it only waits up to 60 s for any result code, mapping the WiFi, file and
   * download codes to their own errors.
   */
  public void installFirmware(final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for fw install: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            break;
          case WIFI_CONN_ERROR:
            callback.onError(BleError.WIFI_CON_ERROR);
            break;
          case FILE_INVALID:
            callback.onError(BleError.DATA_INCORRECT);
            break;
          case DOWNLOAD_ERROR:
            callback.onError(BleError.DOWNLOAD_ERROR);
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        if (callback != null) {
          callback.onError(BleError.TIMEOUT);
        }
      }
    }, 60000L);
    connection.addNotifyListener(ErrorCode.errorCodes(), true, progressListener);
  }

  /**
   * Writes the groups of the given parameters one by one, each as JSON from
   * DeviceParameter.serializeGroup(). Example: with A and B in group G1 and C in G2, all
   * user-modified, the queue is [G1, G2]; if only C was modified, it is [G2]. With nothing
   * modified, the callback succeeds at once and the device is not contacted.
   */
  public void writeDataQueue(final DeviceParameter[] params, ResultCallback callback) {
    // One-element arrays act as mutable cells shared with EngineWriteCallback and
    // EngineWriteTimeoutTask. They hold the current Timer, the done flag that stops the chain, the
    // caller's callback (nulled once reported) and the group in flight.
    final Timer[] timer = new Timer[]{new Timer()};
    final boolean[] done = new boolean[]{false};
    final ResultCallback[] callbacks = new ResultCallback[]{callback};
    final BleCommand[] current = new BleCommand[1];
    final Queue<BleCommand> queue = new LinkedList<>();
    for (int i = 0; i < params.length; i++) {
      if (!queue.contains(params[i].getGroup()) && params[i].isUserModified()) {
        queue.add(params[i].getGroup());
      } else if (!params[i].isUserModified()) {
        Log.d(TAG, "Data " + params[i] + " is not changed, no need to write");
      }
    }
    if (!queue.isEmpty()) {
      current[0] = queue.poll();
      final EngineWriteCallback writeCallback = new EngineWriteCallback(this, timer, current, queue, done, callbacks);
      // As for every later group: a late completion reports nothing after TIMEOUT, and done
      // stops the remaining groups.
      timer[0].schedule(new EngineWriteTimeoutTask(writeCallback), 15000L);
      connection.sendJsonWithCallback(DeviceParameter.serializeGroup(current[0]), true, writeCallback, false);
    } else {
      callback.onSuccess();
    }
  }

  /**
   * Parses data with DeviceInfo, copies its 23 values into the matching DeviceParameter entries
   * and writes their groups. Success reports UPLOADED_ENGINE_DATA, then onReady. Any error, not
   * only a timeout, is reported as a TIMEOUT LogSource.
   */
  public void writeEngineSettings(String data, final ManagerListener listener) {
    Log.d(TAG, "writing Engine Settings: " + data);
    DeviceInfo info = new DeviceInfo(data);
    Log.d(TAG, "{\"getEnSet\":" + info.toJson() + "}");
    // The size must match the filled slots 0 to 22. A parameter added below needs a larger array,
    // or writeDataQueue() reads a null slot.
    DeviceParameter[] params = new DeviceParameter[23];
    DeviceParameter.MOTOR_SERIAL_NUMBER.setValue(info.getSerialNumber());
    params[0] = DeviceParameter.MOTOR_SERIAL_NUMBER;
    DeviceParameter.MOTOR_MLFB.setValue(info.getMlfb());
    params[1] = DeviceParameter.MOTOR_MLFB;
    DeviceParameter.OPERATING_MODE.setValue(info.getOperatingMode());
    params[2] = DeviceParameter.OPERATING_MODE;
    DeviceParameter.VOLTAGE.setValue(info.getVoltage());
    params[3] = DeviceParameter.VOLTAGE;
    DeviceParameter.RATED_FREQ.setValue(info.getRatedFrequency());
    params[4] = DeviceParameter.RATED_FREQ;
    DeviceParameter.CONNECTION.setValue(info.getConnection());
    params[5] = DeviceParameter.CONNECTION;
    DeviceParameter.RATED_POWER.setValue(info.getRatedPower());
    params[6] = DeviceParameter.RATED_POWER;
    DeviceParameter.RATED_SPEED.setValue(info.getRatedSpeed());
    params[7] = DeviceParameter.RATED_SPEED;
    DeviceParameter.RATED_CURRENT.setValue(info.getRatedCurrent());
    params[8] = DeviceParameter.RATED_CURRENT;
    DeviceParameter.POWER_FACTOR.setValue(info.getPowerFactor());
    params[9] = DeviceParameter.POWER_FACTOR;
    DeviceParameter.NOMINAL_EFFICIENCY.setValue(info.getNominalEfficiency());
    params[10] = DeviceParameter.NOMINAL_EFFICIENCY;
    DeviceParameter.CAL_VOLTAGE.setValue(info.getCalVoltage());
    params[11] = DeviceParameter.CAL_VOLTAGE;
    DeviceParameter.CAL_FREQ.setValue(info.getCalFrequency());
    params[12] = DeviceParameter.CAL_FREQ;
    DeviceParameter.CAL_CONNECTION.setValue(info.getCalConnection());
    params[13] = DeviceParameter.CAL_CONNECTION;
    DeviceParameter.CAL_POLE_PAIR_NUMBER.setValue(info.getCalPolePairNumber());
    params[14] = DeviceParameter.CAL_POLE_PAIR_NUMBER;
    DeviceParameter.PAR_P1.setValue(info.getPar1());
    params[15] = DeviceParameter.PAR_P1;
    DeviceParameter.PAR_P2.setValue(info.getPar2());
    params[16] = DeviceParameter.PAR_P2;
    DeviceParameter.PAR_P3.setValue(info.getPar3());
    params[17] = DeviceParameter.PAR_P3;
    DeviceParameter.PAR_P4.setValue(info.getPar4());
    params[18] = DeviceParameter.PAR_P4;
    DeviceParameter.PAR_P5.setValue(info.getPar5());
    params[19] = DeviceParameter.PAR_P5;
    DeviceParameter.PAR_P6.setValue(info.getPar6());
    params[20] = DeviceParameter.PAR_P6;
    DeviceParameter.PAR_P7.setValue(info.getPar7());
    params[21] = DeviceParameter.PAR_P7;
    DeviceParameter.PAR_P8.setValue(info.getPar8());
    params[22] = DeviceParameter.PAR_P8;
    writeDataQueue(params, new ResultCallback() {
      @Override
      public void onSuccess() {
        listener.onDeviceFound(OnboardingStep.UPLOADED_ENGINE_DATA);
        listener.onReady();
      }

      @Override
      public void onError(BleError error) {
        listener.onDataRead(new LogSource(LogSource.SourceMode.TIMEOUT));
      }
    });
  }

  public void addListener(ConnectionListener listener) {
    // Duplicate registrations are ignored, so each listener is called once per state change.
    if (!stateListeners.contains(listener)) {
      stateListeners.add(listener);
    }
  }

  /**
   * Sends LEDBlink and waits up to 5 s; only NO_ERRO and GENERAL_ERROR are listened for.
   */
  public void blinkLed(final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for blink Led: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (connection != null) {
          connection.removeNotifyListener(progressListener);
        }
        callback.onError(BleError.TIMEOUT);
      }
    }, 5000L);
    connection.addNotifyListener(new ErrorCode[]{
      ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR
    }, true, progressListener);
    connection.sendString(BleCommand.LEDBlink.getName());
  }

  public void clearLogRequest() {
    // Unlike clearCachedLogs(), keeps any cached response.
    logRequested = false;
  }

  public void connect(Context context) {
    // Each call builds a new BleDeviceConnection for the stored device and replaces the field, so
    // setDevice() must come first.
    connection = new BleDeviceConnection(context, device, this);
    connection.connect();
  }

  public void disconnect() {
    if (connection != null) connection.disconnect();
    // Nulled whether or not a connection existed, so isClientReady() turns false at once.
    connection = null;
  }

  /**
   * Sends the URL in a getUpdat JSON command. Once the device answers, it waits up to 100 s for
   * any result code.
   */
  public void downloadFirmware(String url, final ResultCallback callback) {
    final Timer timer = new Timer();
    final ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(ErrorCode error) {
        Log.d(TAG, "Received Notification for fw Download: " + error);
        timer.cancel();
        switch (error) {
          case NO_ERRO:
            callback.onSuccess();
            break;
          case WIFI_CONN_ERROR:
            callback.onError(BleError.WIFI_CON_ERROR);
            break;
          case DOWNLOAD_ERROR:
            callback.onError(BleError.DOWNLOAD_ERROR);
            break;
          case FILE_INVALID:
            callback.onError(BleError.DATA_INCORRECT);
            break;
          default:
            callback.onError(BleError.GENERAL_ERROR);
            break;
        }
      }
    };
    final ObjectCallback onStart = new ObjectCallback() {
      @Override
      public void onComplete() {
        Log.d(TAG, "onStart for " + BleCommand.getUpdat.getName());
      }

      @Override
      public void onResult(Object result) {
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (connection != null) {
              connection.removeNotifyListener(progressListener);
            }
            callback.onError(BleError.TIMEOUT);
          }
        }, 100000L);
        connection.addNotifyListener(ErrorCode.errorCodes(), true, progressListener);
      }
    };
    // escape the url so it cannot break out of the JSON string
    final String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"");
    // Backslashes are doubled before quotes are escaped; in the other order, the backslash added
    // for a quote would be doubled too. Example: a"b becomes a\"b. A null url yields the text null
    // inside the quotes.
    final String command = "{\"getUpdat\":{\"url\":\"" + safeUrl + "\"}}";
    Log.d(TAG, "sending: " + command);
    connection.sendJsonWithCallback(command, true, onStart, false);
  }

  public void read(final DeviceParameter[] params, final ResultCallback callback) {
    // Requests only parameters not yet valid.
    readData(params, false, callback);
  }

  /**
   * Requests each distinct group holding a parameter that is not valid, or every group when force
   * is set. Valid parameters that are not queued notify their listeners from the cache at once.
   * Each reply goes through DataWriteCallback, which applies it to DeviceParameter and asks for
   * the next group under a new 15 s timeout.
   */
  public void readData(final DeviceParameter[] params, final boolean force, final ResultCallback callback) {
    final Timer[] timer = new Timer[]{new Timer()};
    final boolean[] done = new boolean[]{false};
    final ResultCallback[] callbacks = new ResultCallback[]{callback};
    final BleCommand[] current = new BleCommand[1];
    final Queue<BleCommand> queue = new LinkedList<>();
    for (int i = 0; i < params.length; i++) {
      if (!queue.contains(params[i].getGroup()) && (force || !params[i].isValid())) {
        queue.add(params[i].getGroup());
      } else if (params[i].isValid()) {
        Log.d(TAG, "Data " + params[i] + " is already cached");
        params[i].notifyListeners();
      }
    }
    if (!queue.isEmpty()) {
      current[0] = queue.poll();
      final DataWriteCallback writeCallback = new DataWriteCallback(this, timer, current, queue, done, callbacks);
      timer[0].schedule(new WriteTimeoutTask(writeCallback), 15000L);
      // Without a connection nothing is sent; disconnect() only clears the field, and the 15 s
      // timeout later reports TIMEOUT.
      if (connection != null) {
        connection.sendStringQueued(current[0].getName(), true, writeCallback);
      } else {
        disconnect();
      }
    } else {
      // Everything is cached: success without contacting the device.
      callback.onSuccess();
    }
  }

  /**
   * The current connection, null before connect() and after disconnect().
   */
  public BleDeviceConnection getConnection() {
    return connection;
  }

  public boolean isClientReady() {
    // True only with a connection that reports itself connected.
    return (connection != null) && connection.isConnected();
  }
}
