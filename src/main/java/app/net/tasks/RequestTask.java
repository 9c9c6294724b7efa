/*
 * Sends one HTTPS API request in the background and turns the server's reply into one of the
 * shared ResponseStatus constants. executeRequest opens the connection and sends GET, PUT or POST
 * with the request's cookies, token and body. It then reads the response code and both bodies,
 * maps the code to a status, and keeps the reply text in the instance fields message and details.
 * doInBackground runs that call, waits on the task that registered before it in the static last
 * field, and then copies message and details onto the status on the main thread, so tasks hand
 * over their text in the order they finished executeRequest.
 */
package app.net.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.network.ApiRequest;
import app.network.HttpResponseReader;
import app.network.ResponseStatus;
import app.network.SslHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Declared abstract, so it runs only through subclasses, which receive the ResponseStatus returned
 * by doInBackground.
 */
public abstract class RequestTask extends AsyncTask<ApiRequest, Integer, ResponseStatus>
{
   private static final String TAG = RequestTask.class.getSimpleName();
   // ResponseStatus constants are shared: a request keeps its answer here and sets it on its
   // status on the UI thread, once the request before it (last) has handed on its result and just
   // before its own result follows.
   private static RequestTask last;
   /**
    * Holds the body of a 200 or 204 reply that is not an HTML page, and is null for every other
    * outcome; that null is still copied onto the shared status.
    */
   private String message;
   /**
    * Holds the error body of a 417 or 422 reply and is null in every other case; like message, it
    * is copied onto the status either way.
    */
   private String details;
   
   /**
    * Only the first request of the array is used. status starts as ERROR and is replaced only by a
    * matching case, so a null or invalid request, an unknown method or any unlisted response code
    * returns ERROR. A bad URL gives WRONG_URL, and I/O or JSON parse failures give ERROR.
    */
   @SuppressWarnings("resource")
	protected ResponseStatus executeRequest(ApiRequest... requests)
   {
      ResponseStatus status = ResponseStatus.ERROR;
      int responseCode;
      String body;
      String errorBody;
      
      // The array must hold at least one element, because an empty one throws
      // ArrayIndexOutOfBoundsException here.
      ApiRequest request = requests[0];
      
      if (request != null)
      {
         if (!request.isValid())
            return status;
         
         try
         {
            URL appServerUrl = null;
            appServerUrl = new URL(request.getFullUrl());
               
            // The cast needs an https URL. The SSL setup and every header must be applied before
            // getResponseCode or getOutputStream connects, because HttpURLConnection rejects
            // property changes once connected.
            HttpsURLConnection appServer = (HttpsURLConnection) appServerUrl.openConnection();
            SslHelper.createSslContext(appServer);
            appServer.setRequestProperty("Cookie", request.getCookies());
            appServer.setRequestProperty("X-XSRF-TOKEN", "" + request.getXsrfToken());
            // This is a 30 second connect timeout and a 30 second read timeout.
            appServer.setConnectTimeout(30000);
            appServer.setReadTimeout(30000);
            

            // PUT and POST share this stream, and each branch closes it in its own finally block.
            OutputStream out = null;
            
            // Each branch must set responseCode, body and errorBody, because the status switch and
            // the 426 case read them. The default branch gives -1 and empty strings, which end as
            // ERROR.
            switch (request.getMethod())
            {
               case GET:
                  appServer.setRequestMethod("GET");
                  responseCode = appServer.getResponseCode();
                  body = HttpResponseReader.readResponse(appServer);
                  errorBody = HttpResponseReader.readErrorResponse(appServer);
                  break;
               case PUT:
                  appServer.setRequestMethod("PUT");

                  appServer.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                  appServer.setRequestProperty("Host", request.getHost());
                  appServer.setRequestProperty("Accept", "application/json");
                  appServer.setRequestProperty("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
                  appServer.setRequestProperty("Accept-Encoding", "identity");
                  appServer.setRequestProperty("Content-Type", "application/json-patch+json; charset=utf-8");
                  appServer.setRequestProperty("Connection", "keep-alive");
                  appServer.setRequestProperty("DNT", "1");
                  appServer.setRequestProperty("Pragma", "no-cache");
                  appServer.setRequestProperty("Cache-Control", "no-cache");

                  appServer.setDoOutput(true);
                  
                  // The declared length is the body's UTF-8 byte count, not its character count:
                  // "ä1" is 2 characters but 3 bytes, and the bytes written must match this
                  // length.
                  appServer.setFixedLengthStreamingMode(request.getBody().getBytes("UTF-8").length);
                  
                  PrintWriter putWriter = null;
                  
                  // a failed write is ignored; the response is read anyway
                  try {
                     out = appServer.getOutputStream();
                     putWriter = new PrintWriter(out);
                     putWriter.write(request.getBody());
                     putWriter.close();
                     out.close();
                  }
                  catch (Exception we) {
                  }
                  finally {
                     // Both closes are repeated here so they still run when the write throws, each
                     // in its own try so that a failing close does not skip the other.
                     if (putWriter != null) try{putWriter.close();} catch(Exception pe){}
                     if (out != null) try{out.close();} catch(Exception oe){}
                  }
                  
                  // Reading the response code completes the exchange, so it comes only after the
                  // request body has been written and its stream closed.
                  responseCode = appServer.getResponseCode();
                  // null units are turned into empty strings
                  body = HttpResponseReader.readResponse(appServer).replaceAll("\"unit\":null", "\"unit\":\"\"");
                  errorBody = HttpResponseReader.readErrorResponse(appServer);
                  break;
               case POST:
                  appServer.setRequestMethod("POST");

                  appServer.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                  appServer.setRequestProperty("Host", request.getHost());
                  appServer.setRequestProperty("Accept", "application/json");
                  appServer.setRequestProperty("Accept-Language", "de,en-US;q=0.7,en;q=0.3");
                  appServer.setRequestProperty("Accept-Encoding", "identity");
                  appServer.setRequestProperty("Content-Type", "application/json-patch+json; charset=utf-8");
                  appServer.setRequestProperty("Connection", "keep-alive");
                  appServer.setRequestProperty("DNT", "1");
                  appServer.setRequestProperty("Pragma", "no-cache");
                  appServer.setRequestProperty("Cache-Control", "no-cache");

                  appServer.setDoOutput(true);
                  appServer.setDoInput(true);
                  
                  appServer.setFixedLengthStreamingMode(request.getBody().getBytes("UTF-8").length);
                  
                  PrintWriter writer = null;
                  
                  // a failed write is ignored; the response is read anyway
                  try {
                     out = appServer.getOutputStream();
                  
                     writer = new PrintWriter(out);
                     writer.write(request.getBody());
                     writer.close();
                     out.close();
                  }
                  catch (Exception we) {
                  }
                  finally {
                     if (writer != null) try{writer.close();} catch(Exception we){}
                     if (out != null) try{out.close();} catch(Exception oe){}
                  }
                  
                  responseCode = appServer.getResponseCode();
                  body = HttpResponseReader.readResponse(appServer);
                  errorBody = HttpResponseReader.readErrorResponse(appServer);
                  break;
               default:
                  responseCode = -1;
                  body = "";
                  errorBody = "";
            }
            
            // Codes not listed here leave status at ERROR, for example 500 or the -1 of an unknown
            // method.
            switch(responseCode)
            {
               case HttpsURLConnection.HTTP_OK:
               case HttpsURLConnection.HTTP_NO_CONTENT:
                  // A reply that starts with the HTML doctype gives ERROR and leaves message null;
                  // any other body becomes message in full.
                  if (body.startsWith("<!DOCTYPE html>"))
                  {
                     status = ResponseStatus.ERROR;
                  }
                  else
                  {
                     status = ResponseStatus.FINISHED;
                     message = body;
                  }
                  break;
               
               // Only 417 and 422 keep the error body, in details; every other error code returns
               // the bare status.
               case HttpsURLConnection.HTTP_BAD_REQUEST:
                  
                  status = ResponseStatus.API_ERROR;
                  break;
               case HttpsURLConnection.HTTP_UNAUTHORIZED:
                  status = ResponseStatus.NOT_AUTHORIZED;
                  break;
               case HttpsURLConnection.HTTP_PAYMENT_REQUIRED:
                  status = ResponseStatus.QUOTA_EXCEEDED;
                  break;
               case HttpsURLConnection.HTTP_FORBIDDEN:
                  status = ResponseStatus.NO_RIGHTS;
                  break;
               case HttpsURLConnection.HTTP_NOT_FOUND:
                  status = ResponseStatus.NOT_FOUND;
                  break;
               case HttpsURLConnection.HTTP_BAD_METHOD:
                  status = ResponseStatus.ALREADY_DEFINED;
                  break;
               case HttpsURLConnection.HTTP_NOT_ACCEPTABLE:
                  status = ResponseStatus.NOT_ACCEPTABLE;
                  break;
               case HttpsURLConnection.HTTP_CONFLICT:
                  status = ResponseStatus.SOME_RESULT_PROPERTIES_NOT_SUPPROTED;
                  break;
               case HttpsURLConnection.HTTP_PRECON_FAILED:
                  status = ResponseStatus.MOTOR_CREATED_BY_OTHER_TENANT;
                  break;
               // HttpURLConnection has no named constants for 417, 422 or 426, so literal codes
               // are used.
               case 417:
                  status = ResponseStatus.CREATION_FAILED;
                  details = errorBody;
                  break;
               case 422:
                  status = ResponseStatus.PLAUSICHECK_FAILED;
                  details = errorBody;
                  break;
               // The reason field of the body decides the status. "FIRMWARE" gives UPDATE_FW, any
               // other non-null value gives UPDATE_APP, and a missing value gives ERROR. If
               // parsing throws ParseException, the catch below turns it into ERROR.
               case 426:
                  org.json.simple.parser.JSONParser jp = new org.json.simple.parser.JSONParser();
                  org.json.simple.JSONObject jo = null;
                  String reason = null;
                  jo = (org.json.simple.JSONObject) jp.parse(errorBody);
                  reason = (String) jo.get("reason");
                  
                  if (reason != null)
                  {
                     if (reason.equals("FIRMWARE"))
                     {
                        status = ResponseStatus.UPDATE_FW;
                     }
                     else
                     {
                        status = ResponseStatus.UPDATE_APP;
                     }
                  }
                  else
                  {
                     status = ResponseStatus.ERROR;
                  }
                  break;
            }
         } 
         catch (MalformedURLException e)
         {
            e.printStackTrace();
            status = ResponseStatus.WRONG_URL;
         } 
         catch (IOException | org.json.simple.parser.ParseException e)
         {
            e.printStackTrace();
            status = ResponseStatus.ERROR;
         }
      }

      return status;
   }

   @Override
   protected ResponseStatus doInBackground(ApiRequest... requests)
   {
      // The request runs before the task registers in last, so concurrent tasks send their
      // requests in parallel. The chain below orders only the hand-over of their text, by when
      // each request finished, not by when it started.
      final ResponseStatus status = executeRequest(requests);
      RequestTask before;
      // The class lock makes reading and replacing last a single step, so two tasks finishing
      // together cannot take the same predecessor.
      synchronized (RequestTask.class)
      {
         before = last;
         last = this;
      }
      try
      {
         // get blocks until the predecessor's doInBackground has returned, and that method posts
         // its runnable before it returns, so this task's runnable is queued after the
         // predecessor's. Any exception from get, including interruption or a cancelled
         // predecessor, is ignored and the hand-over goes on.
         if (before != null)
            before.get();
      }
      catch (Exception e)
      {
      }
      // The main looper runs posted runnables in order. Example: if A and B both return FINISHED
      // with bodies "a" and "b", A's runnable sets message to "a", then B's sets it to "b", so the
      // shared constant ends up holding the later task's text.
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         @Override
         public void run()
         {
            // These fields are written on the main thread, the same thread on which AsyncTask
            // delivers onPostExecute.
            status.message = message;
            status.details = details;
         }
      });
      // The status is returned without waiting for the posted runnable to run.
      return status;
   }
}
