/*
 * Holds the data for a box-replacement request, and toJson serialises it. The accepted flag is
 * kept alongside but is not part of the JSON.
 */
package app.motor;

import org.json.simple.JSONObject;

public class BoxReplacement extends ProtocolRequest {
        private Asset asset;
        /**
         * Defaults to empty, so an unset comment is sent as "" rather than null.
         */
        private String comment = "";
        private String agentSerialNumber;
        private BoxReplacementReason reason;
        private boolean accepted = false;

        public Asset getAsset() {
                return asset;
        }

        /**
         * asset and reason must be set before calling, or toJson throws NullPointerException.
         * Unlike AssetReplacement, the agent asset id is taken from the asset and the reason goes
         * under "reasonIndex".
         */
        public String toJson() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("agentAssetId", asset.getAgentAssetId());
                jsonObject.put("agentSerialNumber", agentSerialNumber);
                jsonObject.put("comment", comment);
                jsonObject.put("reasonIndex", reason.getIndex());
                jsonObject.put("onboardingProtocolVersion", "7");
                jsonObject.put("firmwareProtocolVersion", firmwareProtocolVersion+"");
                return jsonObject.toJSONString();
        }

        public boolean isAccepted() {
                return accepted;
        }

        public void setAgentSerialNumber(String agentSerialNumber) {
                this.agentSerialNumber = agentSerialNumber;
        }

        public void setAsset(Asset asset) {
                this.asset = asset;
        }

        public void setAccepted(boolean accepted) {
                this.accepted = accepted;
        }

        public void setComment(String comment) {
                this.comment = comment;
        }

        public void setReason(BoxReplacementReason reason) {
                this.reason = reason;
        }
}
