/*
 * Checks the JSON that HardwareHelper writes for a unit command and reads from unit answers, where
 * a generic wrapper class is passed together with the class of its data field. The last step
 * checks that this reading and writing sets no JAXB context factory system property.
 */
package com.fendenex.environet.evo.jaxrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.hardware.data.GeistHardwareApiCommand;
import com.fendenex.environet.evo.hardware.data.HardwareHelper;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiBaseResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiCmdBaseBody;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.StringResponse;

import org.junit.jupiter.api.Test;

/**
 * The JSON of the units' HTTP API as HardwareHelper reads and writes it: a command without its empty
 * fields, an answer whose data type is given with the call, a typed answer; and none of it changes
 * the JAXB implementation the rest of the program uses.
 */
class JaxbJsonTest {

    @Test
    void unitAnswersAndCommands() throws Exception {
        ApiCmdBaseBody<ApiGetResponse.User> login = new ApiCmdBaseBody<>();
        login.setCmd(GeistHardwareApiCommand.LOGIN);
        ApiGetResponse.User user = new ApiGetResponse.User();
        user.setPassword("secret");
        login.setData(user);
        // Only password was set, so the User's other fields, such as token, must leave no key at
        // all. Whitespace is stripped first so that pretty-printing does not affect the
        // comparison.
        assertEquals("{\"cmd\":\"login\",\"data\":{\"password\":\"secret\"}}",
                HardwareHelper.marshalDataToJson(login, ApiCmdBaseBody.class, ApiGetResponse.User.class).replaceAll("\\s", ""));

        // The raw ApiBaseResponse class alone does not say what data holds; the second class does,
        // and the cast to User below depends on it.
        ApiBaseResponse<?> answer = HardwareHelper.unmarshalJson(
                "{\"retCode\":0,\"data\":{\"username\":\"admin\",\"admin\":true,\"token\":\"t1\"}}", ApiBaseResponse.class,
                ApiGetResponse.User.class);
        assertTrue(answer.isSuccess());
        assertEquals("t1", ((ApiGetResponse.User) answer.getData()).getToken());

        // A bare JSON string as data is read with String as the data type.
        assertEquals("5.1.2", HardwareHelper.unmarshalJson("{\"retCode\":0,\"data\":\"5.1.2\"}", StringResponse.class, String.class).getData());
        // The "unknown" key sits inside data beside sys, so this read passes only if unknown
        // fields of Data are skipped rather than refused.
        ApiGetResponse all = HardwareHelper.unmarshalJson(
                "{\"retCode\":0,\"data\":{\"sys\":{\"model\":\"I-03\",\"state\":{\"adminExists\":true}},\"unknown\":1}}",
                ApiGetResponse.class, ApiGetResponse.Data.class);
        assertTrue(all.getData().getSys().getState().getAdminExists());

        // If this property were set, every other JAXB user in the same JVM would be switched to
        // another implementation.
        assertNull(System.getProperty("javax.xml.bind.context.factory"));
    }
}
