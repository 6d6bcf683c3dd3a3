/*
 * Builds device commands from server JSON and checks the response each one builds. An accepted
 * type answers Acknowledged with any response data attached. A type that is not accepted, or is
 * absent, answers Error with a distinct code. Payload remarks with id 0 stay out of the remarks
 * array.
 */
package app.mdm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.mdm.core.policy.PayloadRemark;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {

    @Test
    public void acceptedCommandAnswersWithItsData() throws Exception {
        // DeviceInfo counts as a query, so its response data is nested under a key equal to the
        // request type.
        DeviceCommand command = new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-1\",\"RequestType\":\"DeviceInfo\",\"CommandData\":{\"a\":1}}"));
        assertEquals("DeviceInfo", command.getRequestType());
        assertEquals(1, command.getCommandData().getInt("a"));
        assertTrue(command.isQuery());
        command.setResponseData(new JSONObject("{\"Model\":\"x\"}"));

        JSONObject response = command.buildResponse();
        assertEquals("c-1", response.getString("CommandUUID"));
        assertEquals("Acknowledged", response.getString("Status"));
        assertFalse(response.has("ErrorCode"));
        assertEquals("x", response.getJSONObject("DeviceInfo").getString("Model"));
    }

    @Test
    public void unlistedAndMissingTypesAreErrors() throws Exception {
        // Type matching is case sensitive: lower-case deviceinfo is not accepted and gives error
        // code 1001.
        JSONObject unlisted = new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-2\",\"RequestType\":\"deviceinfo\",\"CommandData\":{}}")).buildResponse();
        assertEquals("Error", unlisted.getString("Status"));
        assertEquals(1001, unlisted.getInt("ErrorCode"));

        // With no RequestType the type reads as Unknown, and the code is 1002 rather than the 1001
        // of an unlisted type.
        DeviceCommand missing = new DeviceCommand(new JSONObject("{\"CommandUUID\":\"c-3\"}"));
        assertEquals("Unknown", missing.getRequestType());
        assertEquals(1002, missing.buildResponse().getInt("ErrorCode"));
        assertFalse(missing.isQuery());
    }

    @Test
    public void acceptedCommandWithoutDataKeepsNullData() throws Exception {
        // An accepted type with no CommandData key leaves the data null rather than empty, and
        // InstallPolicy is not a query.
        DeviceCommand command = new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-4\",\"RequestType\":\"InstallPolicy\"}"));
        assertEquals("InstallPolicy", command.getRequestType());
        assertNull(command.getCommandData());
        assertFalse(command.isQuery());
    }

    @Test
    public void remarksWithIdZeroAreLeftOut() throws Exception {
        DeviceCommand command = new DeviceCommand(new JSONObject(
                "{\"CommandUUID\":\"c-5\",\"RequestType\":\"InstallPolicy\",\"CommandData\":{}}"));
        // A remark with id 0 is dropped from the array, so only the id 7 remark remains.
        command.addRemark(new PayloadRemark("com.velvivel.android.wifi", "ignored", 0));
        command.addRemark(new PayloadRemark("com.velvivel.android.apn", "no APN support", 7));

        JSONArray remarks = command.getRemarksArray();
        assertEquals(1, remarks.length());
        assertEquals("com.velvivel.android.apn", remarks.getJSONObject(0).getString("payloadType"));
        assertEquals("no APN support", remarks.getJSONObject(0).getString("remark"));
        assertEquals(7, remarks.getJSONObject(0).getInt("remarkId"));
    }
}
