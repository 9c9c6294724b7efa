/*
 * Builds the agent registration request. The constructor wraps the asset id and serial number in a
 * new Asset, and toJson sends only those two values. The name, description and notes are held on
 * this object and reached through its getters and setters, but toJson does not write them.
 */
package app.motor;

import org.json.simple.JSONObject;

public class AgentRegistration extends ProtocolRequest {

    private String agentName;
    private String agentDescription = null;
    private String agentNotes = null;

    /**
     * Created once in the constructor; toJson reads both of its values from here.
     */
    private Asset agent;

    public AgentRegistration(String agentAssetId, String agentSerialNumber) {
        agent = new Asset();
        agent.setAgentSerialNumber(agentSerialNumber);
        agent.setAgentAssetId(agentAssetId);
    }

    /**
     * @return the description or null
     */
    public String getAgentDescription() {
        return agentDescription;
    }
    /**
     * @return the agent name
     */
    public String getAgentName() {
        return agentName;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // The asset id goes out under the key "agentId", and the serial number keeps its own name.
        jsonObject.put("agentId", agent.getAgentAssetId());
        jsonObject.put("agentSerialNumber", agent.getAgentSerialNumber());

        return jsonObject.toJSONString();
    }

    /**
     * @return the notes or null
     */
    public String getAgentNotes() {
        return agentNotes;
    }

    public void setAgentDescription(String agentDescription) {
        this.agentDescription = agentDescription;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentNotes(String agentNotes) {
        this.agentNotes = agentNotes;
    }
}
