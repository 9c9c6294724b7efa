/*
 * Carries a MotorData object alongside the request data inherited from ProtocolRequest.
 */
package app.motor;

public class AssetHolder extends ProtocolRequest {

        private MotorData asset;

       public void setAsset(MotorData asset) {
                this.asset = asset;
        }

        public MotorData getAsset() {
                return asset;
        }

}
