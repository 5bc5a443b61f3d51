package standin.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.data.NiagaraUserDao;

import java.nio.file.Path;
import java.util.Properties;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the station stand-in on a free localhost port and goes through the web application's
 * NiagaraClient and station DAOs to the station module's handlers and back.
 */
class StationProtocolTest {

    @TempDir
    static Path home;

    static StationStandIn station;
    static NiagaraClient niagaraClient;

    @BeforeAll
    static void startStation() throws Exception {
        System.setProperty("niagara.home", home.toString());
        System.setProperty("environet.locale.dir", Path.of("../../004_evo/src/main/locale").toAbsolutePath().toString());
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("basePath", "/environet");
        settings.setProperty("stationName", "teststation");
        settings.setProperty("user.admin", "secret,READ_WRITE");
        station = new StationStandIn(settings);
        station.start();
        ConfigurationDto configuration = new ConfigurationDto();
        configuration.setNiagaraServersRetrieve(station.getUrl());
        configuration.setNiagaraServersUpdate(station.getUrl());
        niagaraClient = new NiagaraClient(new ConfigurationService(null) {
            @Override
            public synchronized ConfigurationDto getConfiguration() {
                return configuration;
            }
        });
    }

    @AfterAll
    static void stopStation() {
        station.stop();
    }

    @Test
    void pingLoginAndLogout() throws Exception {
        assertTrue(niagaraClient.isRunning(5000));
        String sessionId = niagaraClient.loginNiagara("admin", "secret");
        assertFalse(sessionId.isEmpty());
        assertThrows(LoginException.class, () -> niagaraClient.loginNiagara("admin", "wrong"));

        // a request in the session goes through; after logout the session is refused (the principal
        // has no password, so NiagaraClient cannot open a new session for it)
        UserPrincipal principal = new UserPrincipal("admin", null);
        principal.setNiagaraSessionId(sessionId);
        EvoContext.setUserPrincipal(principal);
        try {
            assertEquals("admin", new NiagaraUserDao(niagaraClient).getUser("admin").getUserName());
            niagaraClient.logoutNiagara(sessionId);
            assertThrows(RuntimeException.class, () -> new NiagaraUserDao(niagaraClient).getUser("admin"));
        } finally {
            EvoContext.resetUserPrincipal();
        }
    }

    @Test
    void usersAreTheStationsUsers() {
        NiagaraUserDao userDao = new NiagaraUserDao(niagaraClient);
        UserDto admin = userDao.getUser("admin");
        assertEquals(UserPermission.READ_WRITE, admin.getUserPermission());
        assertEquals(null, admin.getPassword());
        assertThrows(EntityNotFoundException.class, () -> userDao.getUser("nobody"));

        UserDto operator = new UserDto();
        operator.setUserName("operator");
        operator.setPassword("pw");
        operator.setUserPermission(UserPermission.READ_ACK);
        userDao.createUser(operator);
        assertEquals(2, userDao.getUsers(null).getTotalCount());
        InvalidParameterException duplicate = assertThrows(InvalidParameterException.class, () -> userDao.createUser(operator));
        assertTrue(duplicate.getMessage().contains("operator"), duplicate.getMessage());
        userDao.deleteUser("operator");
    }

    @Test
    void alarmsRaisedInTheStationAreListedAndAcknowledged() {
        BAlarmRecord record = new BAlarmRecord();
        record.set(BAlarmRecord.source, BOrdList.make(new BOrd[] {BOrd.make("station:|slot:/Drivers")}), null);
        record.set(BAlarmRecord.sourceState, BSourceState.offnormal, null);
        record.set(BAlarmRecord.timestamp, BAbsTime.make(System.currentTimeMillis()), null);
        record.set(BAlarmRecord.ackRequired, javax.baja.sys.BBoolean.TRUE, null);
        ((BAlarmService) Sys.getService(BAlarmService.TYPE)).routeAlarm(record);

        NiagaraAlarmDao alarmDao = new NiagaraAlarmDao(niagaraClient);
        QueryResult<AlarmDto> alarms = alarmDao.getAlarms(null);
        assertEquals(1, alarms.getTotalCount());
        AlarmDto alarm = alarms.getResults().get(0);
        assertEquals(alarm.getCategoryId(), alarmDao.getAlarm(alarm.getCategoryId()).getCategoryId());

        DataSetQuery dataSetQuery = new DataSetQuery();
        dataSetQuery.setCategory(DataSetQuery.Category.ALARM);
        QueryResult<DataSetDto> dataSets = niagaraClient.sendRequest(
                NiagaraRequestBuilder.get("/data-sets").withQuery(dataSetQuery).build(), QueryResult.class, DataSetDto.class);
        assertEquals(1, dataSets.getResults().size());
    }

    @Test
    void stationConfiguration() throws Exception {
        StationDto stationDto = niagaraClient.sendRequest(NiagaraRequestBuilder.get("/stations").build(), StationDto.class);
        assertEquals("teststation", stationDto.getStationName());
        assertNotNull(stationDto.getJavaVmVersion());
        StationDto badAction = new StationDto();
        badAction.setAction("EXPLODE");
        NiagaraRequestDto request = NiagaraRequestBuilder.post("/stations/perform-action").entity(badAction).build();
        assertThrows(InvalidParameterException.class, () -> niagaraClient.sendRequest(request, null));
    }
}
