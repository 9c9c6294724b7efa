/*
 * Parses an onboarding JSON string into a config, rejecting it when a required key is missing, and
 * writes the fields back as JSON nested under an "On_Board" object. Some keys are renamed on
 * output: "iat" stays "iat", "ten" becomes "tenant" and registrationUri becomes "baseUrl". The
 * asset name and registration URL are never read from the input. They come only from the setters,
 * so set them before calling toJson.
 */
package app.onboarding;

import org.json.simple.JSONObject;

import android.util.JsonWriter;

import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.StringWriter;

public class OnboardingConfig {

  private static final String TAG = "a";
  private String assetName = "";
  private String clientCredentialProfile;
  private String clientId;
  private String deviceId;
  private String hostName;
  private String issuedAt;
  private String managementUrl;
  private String registrationUri;
  private String registrationUrl;
  private String tenant;

  public static OnboardingConfig parse(String jsonString) throws Exception {
    OnboardingConfig on = new OnboardingConfig();
    JSONParser parser = new JSONParser();
    // Malformed JSON makes the parser throw. A top-level value that is not an object fails this
    // cast.
    JSONObject result = (JSONObject) parser.parse(jsonString);

    // Absent keys give null. A present value that is not a string throws ClassCastException.
    on.deviceId = (String) result.get("deviceId");
    on.issuedAt = (String) result.get("iat");
    on.registrationUri = (String) result.get("registrationUri");
    on.clientCredentialProfile = (String) result.get("clientCredentialProfile");
    on.clientId = (String) result.get("clientId");
    on.tenant = (String) result.get("ten");
    on.hostName = (String) result.get("hostName");
    on.managementUrl = (String) result.get("simoticsConnectManagementUrl");

    // check mandatory fields
    if (on.registrationUri == null) {
      throw new Exception("Field 'iru' missing!");
    } else if (on.issuedAt == null) {
      throw new Exception("Field 'IAT' missing!");
    } else if (on.tenant == null) {
      throw new Exception("Field 'tenant' missing!");
    } else if (on.hostName == null) {
      throw new Exception("Field 'hostname' missing!");
    } else if (on.managementUrl == null) {
      throw new Exception("Field 'exchangeUrl' missing!");
    } else if (on.deviceId == null) {
      throw new Exception("Field 'deviceId' missing!");
    }
    return on;
  }

  public String toJson() {

    String onb_json = "";
    try {
      // On an IOException the trace is printed and an empty string is returned.
      onb_json = buildJson();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return onb_json;
  }

  private String buildJson() throws IOException {

    StringWriter stringWriter = new StringWriter();
    JsonWriter w = new JsonWriter(stringWriter);
    // Null fields are written as JSON null. The asset name is written as "" unless it was set.
    w.beginObject()
    .name("On_Board").beginObject()
    .name("iat").value(this.issuedAt)
    .name("baseUrl").value(this.registrationUri)
    .name("clientCredentialProfile").value(this.clientCredentialProfile)
    .name("clientId").value(this.clientId)
    .name("tenant").value(this.tenant)
    .name("deviceId").value(this.deviceId)
    .name("assetName").value(this.assetName)
    .name("simoticsConnectManagementUrl").value(this.managementUrl)
    .name("registrationUrl").value(this.registrationUrl);
    // The two endObject calls close the inner "On_Board" object and then the outer one.
    w.endObject().endObject().close();

    return stringWriter.toString();
  }

  public String getClientId() {
    return clientId;
  }

  public void setRegistrationUrl(final String url) {
    new StringBuilder().append("set onboarding url: ").append(url);
    this.registrationUrl = url;
  }

  public void setAssetName(String assetName) {
    this.assetName = assetName;
  }
}
