/*
 * Parses a table-read reply into one flat list of JSONObjects plus a table version, which toJSON
 * returns as "responseObj" and "ver". The constructor checks three optional root children in
 * order: Remote, Devices and Tables. Each one found appends its own kind of object to the same
 * devicesBridge list: inputs and devices, then outputs, then scenes, rules or table versions.
 * Entries of different shapes therefore sit side by side in that section order. table_ver is
 * overwritten by each section present, so the last one wins. Any exception becomes
 * BadResponseException, and processResponse does nothing.
 */
package com.quaronia.hki.protocol.commands;

import android.util.Log;

import com.quaronia.hki.Utils;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Device;
import com.quaronia.hki.xml.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class TableReadCommandResponse extends CommandResponse{

    List<Device> devices = new ArrayList<>();
    /**
     * Mixed list whose entries differ in keys by source. Inputs have param and value, outputs have
     * funct and autom, and version entries have only id and ver, so consumers must tell the
     * entries apart by their keys.
     */
    List<JSONObject> devicesBridge = new ArrayList<>();
    private String subsessionID;
    private Element table_tag;
    private String table_id;
    /**
     * The version sent by toJSON. It is set in turn by the Remote table, the Devices table and the
     * first entry under Tables, e.g. Remote ver "3" followed by a Tables first table ver "5"
     * yields "5".
     */
    private String table_ver;

    public TableReadCommandResponse(Element responseRoot) throws BadResponseException {
        super(responseRoot);

        try {

            Element remoteTag = responseRoot.getFirstChildByTagName("Remote");


            if (remoteTag != null) {

                Log.d("TableReadCommandRespons","Remote");
                // Remote must contain a Table; without one, the attribute reads below throw and
                // the response fails.
                Element tableTag= remoteTag.getFirstChildByTagName("Table");

                Log.d("TableReadCommandRespons","Table");

                // retrieve table parameters

                table_id=tableTag.getAttribute("id");
                table_ver=tableTag.getAttribute("ver");

                Log.d("TableReadCommandRespons","Table id " + table_id);

                Vector<Element> tableInput= tableTag.getChildrenByTagName("Input");
                    if  (tableInput != null){

                        Log.d("TableReadCommandRespons","Input"+ tableInput);

                        for (Element inputElements: tableInput){
                            String input_id = inputElements.getAttribute("id");
                            Log.d("TableReadCommandRespons","Input id " + input_id);
                            String status = inputElements.getAttribute("Status");
                            String device = inputElements.getAttribute("device");
                            String param = inputElements.getAttribute("param");
                            String input_value = inputElements.getAttribute("value");
                            String desc = inputElements.getAttribute("desc");


                            // Each Input becomes an object with id, status, device, param, value
                            // and desc keys. If getAttribute returns null, org.json's put drops
                            // that key rather than storing a null.
                            JSONObject devicesBridgeObj = new JSONObject();
                            devicesBridgeObj.put("id", input_id);
                            devicesBridgeObj.put("status", status);
                            devicesBridgeObj.put("device", device);
                            devicesBridgeObj.put("param", param);
                            devicesBridgeObj.put("value", input_value);
                            devicesBridgeObj.put("desc", desc);

                            devicesBridge.add(devicesBridgeObj);
                        }

                    }

                Vector<Element> tableDevice= tableTag.getChildrenByTagName("Device");
                if  (tableDevice != null){

                    Log.d("TableReadCommandRespons","Device");

                    // Devices of the Remote table are appended after all of its inputs, so every
                    // input precedes every device from that table in the list.
                    for (Element deviceElements: tableDevice){
                        String device_id = deviceElements.getAttribute("id");
                        String device_status = deviceElements.getAttribute("status");
                        String prod = deviceElements.getAttribute("prod");
                        String type = deviceElements.getAttribute("type");
                        String info = deviceElements.getAttribute("info");
                        String manuf = deviceElements.getAttribute("manuf");
                        String notify = deviceElements.getAttribute("notify");
                        String desc = deviceElements.getAttribute("desc");

                        JSONObject devicesOutputObj = new JSONObject();
                        devicesOutputObj.put("id", device_id);
                        devicesOutputObj.put("status", device_status);
                        devicesOutputObj.put("prod", prod);
                        devicesOutputObj.put("type", type);
                        devicesOutputObj.put("info", info);
                        devicesOutputObj.put("manuf", manuf);
                        devicesOutputObj.put("notify", notify);
                        devicesOutputObj.put("desc", desc);
                        Log.d("TableReadCommandRespons","Device " + devicesOutputObj);
                        devicesBridge.add(devicesOutputObj);
                    }

                }
            }

            //TableDevice
            Element tableDevicesTag = responseRoot.getFirstChildByTagName("Devices");

            if (tableDevicesTag != null) {
                Log.d("TableReadCommandRespons", "Devices");
                // Devices must contain a Table child. Its id and ver replace the values read from
                // the Remote table, if any.
                Element tableOutputTag = tableDevicesTag.getFirstChildByTagName("Table");
                table_id=tableOutputTag.getAttribute("id");
                table_ver=tableOutputTag.getAttribute("ver");
                Vector<Element> tableOutputEl= tableOutputTag.getChildrenByTagName("Output");
                if  (tableOutputEl != null) {
                    for (Element outputElements : tableOutputEl) {
                        String output_id = outputElements.getAttribute("id");
                        String status = outputElements.getAttribute("status");
                        String funct = outputElements.getAttribute("funct");
                        String autom = outputElements.getAttribute("autom");
                        String info = outputElements.getAttribute("info");
                        String desc = outputElements.getAttribute("desc");


                        // Output entries carry id, status, funct, autom, info and desc, appended
                        // in document order after any Remote entries.
                        JSONObject devicesOutputObj = new JSONObject();
                        devicesOutputObj.put("id", output_id);
                        devicesOutputObj.put("status", status);
                        devicesOutputObj.put("funct", funct);
                        devicesOutputObj.put("autom", autom);
                        devicesOutputObj.put("info", info);
                        devicesOutputObj.put("desc", desc);
                        Log.d("TableReadCommandRespons", "Output " + devicesOutputObj);

                        devicesBridge.add(devicesOutputObj);
                    }



                }
            }
            // Tables tag
            Element tableTag = responseRoot.getFirstChildByTagName("Tables");



            if (tableTag != null) {
               Vector<Element> tableEl= tableTag.getChildrenByTagName("Table");
                Log.d("TableReadCommandRespons","tableRoot " + tableEl);


                if (tableEl != null){
                    Log.d("TableReadCommandRespons","tableRoot.size() "+tableEl.size());

                    if (tableEl.size()>=0){



                        // scenes and rules are read from the first table only
                        Vector<Element> scenaElements= tableEl.get(0).getChildrenByTagName("Scena");
                        Vector<Element> ruleElements= tableEl.get(0).getChildrenByTagName("Rule");

                        Log.d("TableReadCommandRespons","list_rule "+ ruleElements);
                        Log.d("TableReadCommandRespons","list_scena "+ scenaElements);

                        // The version is taken from the first table whichever branch runs below,
                        // and it overrides the versions read from earlier sections.
                        table_ver =tableEl.get(0).getAttribute("ver");


                        // The three branches exclude each other. Scenes win if the first table has
                        // any, rules are used only when it has no scenes, and the version list
                        // only when it has neither. E.g. a first table with 2 Scena and 3 Rule
                        // elements adds 2 scene entries and no rules.
                        if (scenaElements !=null && scenaElements.size() > 0) {
                            Log.d("TableReadCommandRespons", "list_scena diverso da null");

                            for(Element scenaelement : scenaElements) {
                                String scena_id = scenaelement.getAttribute("id");
                                String status = scenaelement.getAttribute("status");
                                String list = scenaelement.getAttribute("list");
                                String delay = scenaelement.getAttribute("delay");
                                String desc = scenaelement.getAttribute("desc");


                                JSONObject devicesSceneObj = new JSONObject();
                                devicesSceneObj.put("id", scena_id);
                                devicesSceneObj.put("status", status);
                                devicesSceneObj.put("list", list);
                                devicesSceneObj.put("delay", delay);
                                devicesSceneObj.put("desc", desc);
                                Log.d("TableReadCommandRespons", "SceneOutput " + devicesSceneObj);
                                devicesBridge.add(devicesSceneObj);
                            }
                        }else if (ruleElements !=null && ruleElements.size() > 0)  {
                            Log.d("TableReadCommandRespons", "list_rule diverso da null");

                            // Rule entries hold id, status, id_in, id_out, type_in, type_out and
                            // uid, one per Rule element of the first table.
                            for(Element ruleEl : ruleElements) {
                                Log.d("TableReadCommandRespons", "deviceEl " + ruleEl);
                                String rule_id = ruleEl.getAttribute("id");
                                String rule_status = ruleEl.getAttribute("Status");
                                String id_in = ruleEl.getAttribute("id_in");
                                String id_out = ruleEl.getAttribute("id_out");
                                String type_in = ruleEl.getAttribute("type_in");
                                String type_out = ruleEl.getAttribute("type_out");
                                String uid = ruleEl.getAttribute("uid");

                                JSONObject devicesRuleObj = new JSONObject();
                                devicesRuleObj.put("id", rule_id);
                                devicesRuleObj.put("status", rule_status);
                                devicesRuleObj.put("id_in", id_in);
                                devicesRuleObj.put("id_out", id_out);
                                devicesRuleObj.put("type_in", type_in);
                                devicesRuleObj.put("type_out", type_out);
                                devicesRuleObj.put("uid", uid);
                                Log.d("TableReadCommandRespons", "RuleOutput " + devicesRuleObj);
                                devicesBridge.add(devicesRuleObj);
                            }

                        }else{
                            // no scenes or rules: list table versions
                            for(Element tableel : tableEl) {

                                String version_id = tableel.getAttribute("id");
                                String version_ver = tableel.getAttribute("ver");



                                // Unlike the scene and rule branches, this branch walks every
                                // Table, giving one {id, ver} entry per table. E.g. two tables
                                // with ver 1 and ver 2 add two entries.
                                JSONObject responseTableObj = new JSONObject();
                                responseTableObj.put("id", version_id);
                                responseTableObj.put("ver", version_ver);
                                Log.d("TableReadCommandRespons", "version " + responseTableObj);

                                devicesBridge.add(responseTableObj);
                            }
                        }



                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // this.id comes from the superclass constructor, which ran before the try, so the
            // error keeps the command id.
            throw new BadResponseException(this.id, "Bad TableReadCommandResponse");
        }


    }

    @Override
    public void processResponse(ConnectionContext context) {
    }

    public List<Device> getDevices() {
        return this.devices;

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject responseTableObj = new JSONObject();

        // The mixed list goes out under "responseObj". If no section set a version, table_ver is
        // null and org.json leaves the "ver" key out.
        responseTableObj.put("responseObj",Utils.toJsonArray(devicesBridge));
        responseTableObj.put("ver",table_ver);

        return responseTableObj;
    }
}
