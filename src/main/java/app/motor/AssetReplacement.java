/*
 * Bundles an asset, an agent asset id, a reason and a comment for an asset-replacement request,
 * and toJson turns them into one flat JSON string.
 */
package app.motor;

import org.json.simple.JSONObject;

public class AssetReplacement extends ProtocolRequest {
    private Asset asset;
    private String agentAssetId;
    private AssetReplacementReason reason;
    private String comment = "";

    public Asset getAsset() {
        return asset;
    }

    public String getComment() {
        return comment;
    }

    public AssetReplacementReason getReason() {
        return reason;
    }

    /**
     * asset and reason must be set first, or the calls on them throw NullPointerException. Both
     * protocol versions are sent as strings, and a speed still at its -1.0 default is written as
     * JSON null.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // Uses the separately set agentAssetId field, not the id stored in the asset.
        jsonObject.put("agentAssetId", agentAssetId);
        jsonObject.put("serialNumber", asset.getSerialNumber());
        jsonObject.put("manufacturerProductNumber", asset.getMlfb());
        jsonObject.put("comment", comment);
        jsonObject.put("reason", reason.getIndex());
        jsonObject.put("onboardingProtocolVersion", "7");
        jsonObject.put("firmwareProtocolVersion", firmwareProtocolVersion + "");
        jsonObject.put("speed", asset.getSpeed() == -1.0 ? null : asset.getSpeed());
        jsonObject.put("speedOut", asset.getSpeedOut() == -1.0 ? null : asset.getSpeedOut());
        return jsonObject.toJSONString();
    }


    public void setAgentAssetId(String agentAssetId) {
        this.agentAssetId = agentAssetId;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setReason(AssetReplacementReason reason) {
        this.reason = reason;
    }
}
