package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Applies device templates to devices, and exports existing devices as templates.
 */
@Service
public class DeviceTemplateMappingService
{
   private final CircuitService circuitService;
   private final CollectionService collectionService;
   private final DashboardService dashboardService;
   private final DeviceService deviceService;
   private final DeviceTemplateService deviceTemplateService;
   private final PointService pointService;

   /**
    * Applies device template information to a device.
    * Template output points are added to the device, and existing device output points are enabled or disabled
    * to match the template and the discovered oids.
    *
    * @param deviceEntity the device on which to apply the template changes
    * @param discoveredOidValueMap - map of discovered OIDs, null indicates no real data
    *                                will be applied to the pointDto.enabled fields
    * @param em - entity manager
    * @return the batch result
    */
   BatchResultDto applyTemplate(DeviceEntity deviceEntity, Map<String, String> discoveredOidValueMap, EntityManager em)
   {
      // A null map means no walk was done and enabled flags are left alone. An empty map means a
      // walk found nothing, so SNMP points get disabled and the device may be disabled too.
      boolean validatePoints = discoveredOidValueMap != null;

      if (deviceEntity == null)
      {
         throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
      } else if (deviceEntity.getDeviceTemplate() == null || StringUtils.isNullOrBlank(deviceEntity.getDeviceTemplate().getId()))
      {
         throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_TEMPLATE);
      }

      DeviceDto deviceDtoTemplate = this.deviceTemplateService.getDeviceDtoFromTemplateInTransaction(deviceEntity.getDeviceTemplate().getId(), em);

      if (deviceDtoTemplate == null)
      {
         throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceEntity.getDeviceTemplate().getId());
      }

      //need to make sure the device template has a collection and point list
      if (deviceDtoTemplate.getCollection() == null)
      {
         // Defaults an empty collection and list, so the code below can read the template points
         // without null checks. A template with no points then matches zero points.
         deviceDtoTemplate.setCollection(new CollectionDto());
      }

      if (deviceDtoTemplate.getCollection().getOutputPoints() == null)
      {
         deviceDtoTemplate.getCollection().setOutputPoints(new ArrayList<>());
      }

      final BatchResultDto batchResultDto = new BatchResultDto();

      CollectionDto collectionDto = this.collectionService.convertToDto(deviceEntity.getCollection(), false);
      DeviceDto deviceDto = this.deviceService.convertToDto(deviceEntity, false);
      // A version of 0 means the device has never been saved. Template KPIs are copied only in
      // that case, so applying a template again leaves the device's KPIs alone.
      boolean isDeviceCreate = deviceDto.getVersion() == 0;

      //apply the device template changes to the output points
      applyTemplateOutputPoints(deviceDtoTemplate, collectionDto, deviceDto, discoveredOidValueMap, batchResultDto);
      // Later steps read the collection returned by the save, not the one passed in, so the id map
      // below is built from the saved points and their ids.
      collectionDto = this.collectionService.updateCollectionInTransaction(collectionDto, em);

      //need to keep track of any updated ids so derived formulas can be remapped to the device points
      Map<String, String> updatedIdMap = getUpdatedOutputPointIdMap(collectionDto, deviceDtoTemplate);

      //copy the enclosure settings from the template if the device has no circuits yet
      boolean circuitsToBeAdded = false;
      // Enclosure settings are copied only when the circuit list is null, not merely empty, and
      // the device has output points after the merge.
      if (deviceDto.getCircuits() == null && CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()))
      {
         deviceDto.setEnclosurePositions(deviceDtoTemplate.getEnclosurePositions());
         deviceDto.setEnclosureColumns(deviceDtoTemplate.getEnclosureColumns());
         deviceDto.setEnclosureLayout(deviceDtoTemplate.getEnclosureLayout());
         deviceDto.setEnclosurePhase(deviceDtoTemplate.getEnclosurePhase());
         circuitsToBeAdded = true;
      }

      boolean pointsEnabled = false;
      if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()))
      {
         for (PointDto pointDto : collectionDto.getOutputPoints())
         {
            if (Boolean.TRUE.equals(pointDto.getEnabled()))
            {
               pointsEnabled = true;
               break;
            }
         }
      }

      boolean deviceDisabled = false;
      //add a note if the device has been disabled due to no snmp walk results
      if (validatePoints && !pointsEnabled && Boolean.TRUE.equals(deviceDto.getEnabled()))
      {
         // An empty output point list also counts as having no enabled points.
         deviceDisabled = true;
         deviceDto.setEnabled(false); //don't leave devices enabled if there are no enabled points
         batchResultDto.addInfoMessage(deviceDto.getId(), deviceDto.getName(),
                                       LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_DISABLED_NO_SNMP_POINTS));
      }

      // The device is saved here only when this method changed it. The KPI step below saves it
      // again on its own.
      if (deviceDisabled || circuitsToBeAdded)
      {
         this.deviceService.updateDeviceInTransaction(deviceDto, false, em);
      }

      if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()))
      {
         //clear out live values
         collectionDto.getOutputPoints().forEach(p -> p.setLiveValue(null));

         // Remapping needs the device ids from the first save, so the collection is saved a second
         // time to keep the new formulas. Circuits are created only when the device has output
         // points.
         remapOutputPointFormulas(collectionDto.getOutputPoints(), updatedIdMap); //remaps point references in the derived formulas
         this.collectionService.updateCollectionInTransaction(collectionDto, em);

         createTemplateCircuits(deviceDtoTemplate, deviceEntity, updatedIdMap, batchResultDto, em);
      }

      //if the device is created and there is kpi(s) defined in the model preserve the kpi(s)
      if (isDeviceCreate && (deviceDtoTemplate.getKpi1() != null || deviceDtoTemplate.getKpi2() != null || deviceDtoTemplate.getKpi3() != null))
      {
         //build a map from the kpi reference of each device and circuit output point to its point id
         CaseInsensitiveMap<String, String> displayLabelToPointIdMap = getKpiReferenceToPointIdMap(collectionDto, deviceEntity);

         // This must run after createTemplateCircuits, which added the new circuits to
         // deviceEntity, so KPI references to circuit points resolve to ids.
         this.deviceService.applyKpiTemplateChangesToDevice(deviceDto, deviceDtoTemplate, displayLabelToPointIdMap);
         this.deviceService.updateDeviceInTransaction(deviceDto, false, em);
      }

      return batchResultDto;
   }


   /**
    * Builds a disabled template from a device: network config, KPI names, output points, circuits
    * and an optional dashboard. Point ids are replaced by names and then dropped. Returns null
    * when the device is null.
    */
   DeviceDto exportTemplate(DeviceEntity deviceEntity, DashboardDto dashboardDto)
   {
      DeviceDto deviceTemplateDto = null;

      if (deviceEntity != null)
      {
         DeviceDto deviceDto = this.deviceService.convertToDto(deviceEntity, false);

         deviceTemplateDto = new DeviceDto();
         // Exported templates are always disabled.
         deviceTemplateDto.setEnabled(false);
         deviceTemplateDto.setDeviceType(deviceDto.getDeviceType());
         deviceTemplateDto.setModelNumber(deviceDto.getModelNumber());
         deviceTemplateDto.setEnclosurePhase(deviceDto.getEnclosurePhase());
         deviceTemplateDto.setEnclosurePositions(deviceDto.getEnclosurePositions());
         deviceTemplateDto.setEnclosureColumns(deviceDto.getEnclosureColumns());
         deviceTemplateDto.setEnclosureLayout(deviceDto.getEnclosureLayout());

         //copy network config
         NetworkConfigDto networkConfig = deviceDto.getNetworkConfig();
         if (networkConfig != null)
         {
            NetworkConfigDto templateNetworkConfig = new NetworkConfigDto();
            deviceTemplateDto.setNetworkConfig(templateNetworkConfig);

            templateNetworkConfig.setNetworkProtocol(networkConfig.getNetworkProtocol());
            templateNetworkConfig.setPollEnabled(networkConfig.getPollEnabled());
            templateNetworkConfig.setPollFrequency(networkConfig.getPollFrequency());
            templateNetworkConfig.setRetryCount(networkConfig.getRetryCount());
            templateNetworkConfig.setResponseTimeout(networkConfig.getResponseTimeout());
            templateNetworkConfig.setPort(networkConfig.getPort());

            SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig();
            if (snmpConfig != null)
            {
               SnmpNetworkConfigDto templateSnmpConfig = new SnmpNetworkConfigDto();
               templateNetworkConfig.setSnmpConfig(templateSnmpConfig);

               templateSnmpConfig.setVersion(snmpConfig.getVersion());
               templateSnmpConfig.setTransport(snmpConfig.getTransport());
               templateSnmpConfig.setPingOids(snmpConfig.getPingOids());
               templateSnmpConfig.setCommunityString(snmpConfig.getCommunityString());
               templateSnmpConfig.setMibFile(snmpConfig.getMibFile());
               templateSnmpConfig.setV3UserName(snmpConfig.getV3UserName());
               templateSnmpConfig.setV3AuthProtocol(snmpConfig.getV3AuthProtocol());
               templateSnmpConfig.setV3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());
               templateSnmpConfig.setTrapsEnabled(snmpConfig.getTrapsEnabled());
               templateSnmpConfig.setForcePollOnTrap(snmpConfig.getForcePollOnTrap());
               templateSnmpConfig.setTrapAlarmClass(snmpConfig.getTrapAlarmClass());
            }

            ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
            if (modbusConfig != null)
            {
               ModbusNetworkConfigDto templateModbusConfig = new ModbusNetworkConfigDto();
               templateNetworkConfig.setModbusConfig(templateModbusConfig);

               templateModbusConfig.setPingAddress(modbusConfig.getPingAddress());
               templateModbusConfig.setPingAddressDataType(modbusConfig.getPingAddressDataType());
               templateModbusConfig.setPingAddressRegType(modbusConfig.getPingAddressRegType());
               templateModbusConfig.setFloatByteOrder(modbusConfig.getFloatByteOrder());
               templateModbusConfig.setLongByteOrder(modbusConfig.getLongByteOrder());
               templateModbusConfig.setRxProcessMode(modbusConfig.getRxProcessMode());
            }
         }
         if(deviceDto.getKpi1()!=null)
         {
            PointDto pointDto = new PointDto();
            // KPIs are exported as reference names, not ids, and on apply they are resolved again
            // through getKpiReferenceToPointIdMap.
            pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi1()));
            deviceTemplateDto.setKpi1(pointDto);
         }

         if(deviceDto.getKpi2()!=null)
         {
            PointDto pointDto = new PointDto();
            pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi2()));
            deviceTemplateDto.setKpi2(pointDto);
         }

         if(deviceDto.getKpi3()!=null)
         {
            PointDto pointDto = new PointDto();
            pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi3()));
            deviceTemplateDto.setKpi3(pointDto);
         }

         //create a list to hold all output points that need to be mapped for references in derived formulas
         List<PointDto> templatePointDtos = new ArrayList<>();

         //copy output points
         CollectionEntity collectionEntity = deviceEntity.getCollection();
         if (collectionEntity != null && CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints()))
         {
            CollectionDto collectionDto = new CollectionDto();

            List<PointDto> outputPointDtos = this.pointService.convertToDtoList(collectionEntity.getOutputPoints(), false);

            // Filtering runs on the full converted points, while ids are still present for
            // reference checks.
            outputPointDtos = removeOutputPointsDerivedFromInputs(outputPointDtos);

            List<PointDto> templatePoints = getTemplatePointDtos(outputPointDtos);

            collectionDto.setOutputPoints(templatePoints);
            templatePointDtos.addAll(templatePoints);

            deviceTemplateDto.setCollection(collectionDto);
         }

         Map<String, String> pointIdToNameMap = new HashMap<>();
         // This map is built before the circuit points are appended, so only device output point
         // ids are replaced by names in the formulas.
         templatePointDtos.forEach(p -> pointIdToNameMap.put(p.getId(), p.getName()));

         //copy circuits
         List<CircuitEntity> circuits = deviceEntity.getCircuits();
         if (CollectionUtils.isNotEmpty(circuits))
         {
            deviceTemplateDto.setCircuits(new ArrayList<>());

            //ids of the exported device output points
            Set<String> deviceOutputPointIds = new HashSet<>();
            // Holds only device output point ids, because circuit points are added to
            // templatePointDtos after this set is filled.
            templatePointDtos.forEach(p -> deviceOutputPointIds.add(p.getId()));

            for (CircuitEntity circuitEntity : circuits)
            {
               CircuitDto circuitDto = circuitService.convertToDto(circuitEntity, false);
               CircuitDto templateCircuitDto = new CircuitDto();

               templateCircuitDto.setName(circuitDto.getName());
               templateCircuitDto.setPhase(circuitDto.getPhase());
               templateCircuitDto.setIsInput(circuitDto.getIsInput());
               templateCircuitDto.setCircuitType(circuitDto.getCircuitType());
               templateCircuitDto.setPosition(circuitDto.getPosition());

               CircuitPointMapper circuitPointMapper = new CircuitPointMapper(templateCircuitDto);

               for (PointEntity circuitOutputPoint : circuitEntity.getCollection().getOutputPoints())
               {
                  //only copy proxy points if they are proxying a point that is also on the device
                  String proxyPointReference = null;
                  if (PointValueSource.PROXY.equals(circuitOutputPoint.getValueSource()))
                  {
                     //token type 9 holds the point references of the formula
                     Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(circuitOutputPoint.getDerivedFormula(), 9);

                     // A proxy formula with zero or several references leaves proxyPointReference
                     // null, so the point is copied without the device check.
                     if (formulaTokens.containsKey(9) && formulaTokens.get(9).size() == 1)
                     {
                        proxyPointReference = formulaTokens.get(9).get(0).getName();
                     }
                  }

                  // Non-proxy points are always copied. The proxy reference is compared with ids
                  // here, because ids are swapped for names only after every circuit has been
                  // processed.
                  if (proxyPointReference == null || deviceOutputPointIds.contains(proxyPointReference))
                  {
                     PointDto pointDto = pointService.convertToDto(circuitOutputPoint, false);

                     //derived circuit point formulas are not exported
                     if (PointValueSource.DERIVED.equals(circuitOutputPoint.getValueSource()))
                     {
                        // The formula is cleared on the converted dto before getTemplatePointDto
                        // copies the proxy config, so it never reaches the template.
                        pointDto.getProxyConfig().setDerivedFormula(null);
                     }

                     // Circuit points leave out the electrical property, because the mapper below
                     // places the point by the entity's electrical property.
                     PointDto templatePointDto = getTemplatePointDto(pointDto, true);

                     //need to keep track of all point dtos so we can replace any references to point ids with the names in the derived formulas
                     templatePointDtos.add(templatePointDto);

                     circuitPointMapper.set(circuitOutputPoint.getElectricalProperty(), templatePointDto);
                  }
               }
               deviceTemplateDto.getCircuits().add(templateCircuitDto);
            }
         }

         //replace any point references in output point derived formulas with the point names
         remapOutputPointFormulas(templatePointDtos, pointIdToNameMap);

         //remove ids from all output points since we are not intending to create the same points on the new device
         templatePointDtos.forEach(p -> p.setId(null));

         if (dashboardDto != null)
         {
            // This changes the caller's dashboard dto before attaching it to the template.
            this.dashboardService.removeInstanceFields(dashboardDto);
            deviceTemplateDto.setDashboard(dashboardDto);
         }
      }

      return deviceTemplateDto;
   }

   /**
    * Copies each point into a new template dto. Null or empty input gives an empty list.
    */
   private List<PointDto> getTemplatePointDtos(List<PointDto> pointDtos)
   {
      List<PointDto> templatePointDtos = new ArrayList<>();
      if (CollectionUtils.isNotEmpty(pointDtos))
      {
         pointDtos.forEach(p -> templatePointDtos.add(getTemplatePointDto(p, false)));
      }
      return templatePointDtos;
   }

   /**
    * Copies the template-relevant fields into a new dto. History, alarms and warnings start
    * disabled. Returns null for a null point.
    */
   private PointDto getTemplatePointDto(PointDto pointDto, boolean isCircuitPoint)
   {

      PointDto templatePointDto = null;
      if (pointDto != null)
      {
         templatePointDto = new PointDto();
         // The id is kept for now so formula references can be turned into names before
         // exportTemplate clears all ids.
         templatePointDto.setId(pointDto.getId());
         templatePointDto.setName(pointDto.getName());
         templatePointDto.setGddId(pointDto.getGddId());
         templatePointDto.setEnabled(pointDto.getEnabled());
         templatePointDto.setPropagateErrors(pointDto.getPropagateErrors());
         templatePointDto.setEnumValues(pointDto.getEnumValues());
         templatePointDto.setType(pointDto.getType());

         if (!isCircuitPoint)
         {
            //circuit points don't copy the electrical property, writable, units or precision
            templatePointDto.setElectricalProperty(pointDto.getElectricalProperty());
            templatePointDto.setWritable(pointDto.getWritable());
            templatePointDto.setUnits(pointDto.getUnits());
            templatePointDto.setPrecision(pointDto.getPrecision());
         }

         templatePointDto.setAlarmConfig(getTemplateAlarmConfig(pointDto.getAlarmConfig()));
         templatePointDto.setWarningConfig(getTemplateAlarmConfig(pointDto.getWarningConfig()));

         PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
         if (historyConfig != null)
         {
            PointDto.HistoryConfig templateHistoryConfig = new PointDto.HistoryConfig();
            templatePointDto.setHistoryConfig(templateHistoryConfig);

            templateHistoryConfig.setEnabled(false); //don't default history settings on imported devices
            templateHistoryConfig.setForceInterval(historyConfig.getForceInterval());
            templateHistoryConfig.setChangeTolerance(historyConfig.getChangeTolerance());
            templateHistoryConfig.setRecordCapacity(historyConfig.getRecordCapacity());
            templateHistoryConfig.setUnlimitedRecordCapacity(historyConfig.getUnlimitedRecordCapacity());
         }

         PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
         if (proxyConfig != null)
         {
            PointDto.ProxyConfig templateProxyConfig = new PointDto.ProxyConfig();
            templatePointDto.setProxyConfig(templateProxyConfig);

            templateProxyConfig.setValueSource(proxyConfig.getValueSource());
            templateProxyConfig.setValueConversion(proxyConfig.getValueConversion());
            templateProxyConfig.setValueOffset(proxyConfig.getValueOffset());
            templateProxyConfig.setValueScale(proxyConfig.getValueScale());
            templateProxyConfig.setDerivedFormula(proxyConfig.getDerivedFormula());
         }

         SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
         if (snmpConfig != null)
         {
            SnmpPointConfigDto templateSnmpConfig = new SnmpPointConfigDto();
            templatePointDto.setSnmpConfig(templateSnmpConfig);

            templateSnmpConfig.setOid(snmpConfig.getOid());
            templateSnmpConfig.setDataType(snmpConfig.getDataType());
            templateSnmpConfig.setNormalRangeMax(snmpConfig.getNormalRangeMax());
            templateSnmpConfig.setNormalRangeMin(snmpConfig.getNormalRangeMin());
            templateSnmpConfig.setOutOfNormalLimit(snmpConfig.getOutOfNormalLimit());
         }

         ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
         if (modbusConfig != null)
         {
            ModbusPointConfigDto templateModbusConfig = new ModbusPointConfigDto();
            templatePointDto.setModbusConfig(templateModbusConfig);

            templateModbusConfig.setDataAddressValue(modbusConfig.getDataAddressValue());
            templateModbusConfig.setDataType(modbusConfig.getDataType());
            templateModbusConfig.setBeginningBit(modbusConfig.getBeginningBit());
            templateModbusConfig.setNumberOfBits(modbusConfig.getNumberOfBits());
            templateModbusConfig.setBitNumber(modbusConfig.getBitNumber());
         }
      }

      return templatePointDto;
   }

   /**
    * Returns null for a null config. Otherwise the copy keeps limits and messages but has every
    * enabled flag off.
    */
   private PointDto.AlarmConfig getTemplateAlarmConfig(PointDto.AlarmConfig alarmConfig)
   {
      PointDto.AlarmConfig templateAlarmConfig = null;
      if (alarmConfig != null)
      {
         templateAlarmConfig = new PointDto.AlarmConfig();
         templateAlarmConfig.setEnabled(false); //don't default alarm/warning enabled settings on imported devices
         // Limit checks also start off, while the limit values themselves are still copied.
         templateAlarmConfig.setLowLimitEnabled(false);
         templateAlarmConfig.setHighLimitEnabled(false);
         templateAlarmConfig.setAlarmValues(alarmConfig.getAlarmValues());
         templateAlarmConfig.setLowLimit(alarmConfig.getLowLimit());
         templateAlarmConfig.setHighLimit(alarmConfig.getHighLimit());
         templateAlarmConfig.setTimeDelay(alarmConfig.getTimeDelay());
         templateAlarmConfig.setDeadband(alarmConfig.getDeadband());
         templateAlarmConfig.setAlarmMessage(alarmConfig.getAlarmMessage());
         templateAlarmConfig.setNormalMessage(alarmConfig.getNormalMessage());
         templateAlarmConfig.setInstructions(alarmConfig.getInstructions());
         templateAlarmConfig.setAlarmClass(alarmConfig.getAlarmClass());
      }
      return templateAlarmConfig;
   }

   /**
    * Returns the output points that remain after dropping derived points whose formulas cannot be
    * kept. Points referencing a dropped point are dropped as well.
    */
   private List<PointDto> removeOutputPointsDerivedFromInputs(List<PointDto> outputPointDtos)
   {
      List<PointDto> outputPointsToKeep = new ArrayList<>();

      boolean removedPoint = false;
      //build a set of output point ids
      Set<String> outputPointIds = new HashSet<>();
      for (PointDto outputPointDto : outputPointDtos)
      {
         outputPointIds.add(outputPointDto.getId());
      }

      for (PointDto outputPointDto : outputPointDtos)
      {
         //Omit any output points that derive from input points
         if (shouldKeepOutputPoint(outputPointDto, outputPointIds))
         {
            outputPointsToKeep.add(outputPointDto);
         } else 
         {
        	removedPoint = true; 
         }
      }
      //if formulas reference points that have been removed, call method again to catch them
      //OP1 references only IP1 -> removed
      //OP2 references OP1 -> removed
      if (removedPoint && outputPointsToKeep.size() > 0)
      {
         // Each recursive pass rebuilds the id set from the kept points only, so a chain of
         // references to removed points is removed one level per pass. Every pass that recurses
         // has removed at least one point, so the number of passes never exceeds the list size.
         outputPointsToKeep = removeOutputPointsDerivedFromInputs(outputPointsToKeep);
      }
      return outputPointsToKeep;
   }

   /**
    * Decides whether a derived output point can be exported, based on the token types in its
    * formula and whether its references stay within outputPointIds.
    */
   private boolean shouldKeepOutputPoint(PointDto pointDto, Set<String> outputPointIds)
   {
      boolean keepOutput = true;

      // Non-derived points are always kept. A derived formula with none of the listed token types
      // is kept as well.
      if (pointDto.getProxyConfig() != null && PointValueSource.DERIVED == pointDto.getProxyConfig().getValueSource())
      {
         //token types 0, 4 and 37 can't be kept, type 9 references must point to output points of the device
         String formula = pointDto.getProxyConfig().getDerivedFormula();
         Map<Integer, List<CollectionToken>> tokenValuesByType = CollectionFormulaParser.getTokenValuesByType(formula,
                                                                                                              0,
                                                                                                              4,
                                                                                                              9,
                                                                                                              37);
         if (tokenValuesByType.containsKey(0) ||
             tokenValuesByType.containsKey(4) ||
             tokenValuesByType.containsKey(37))
         {
            keepOutput = false;
         }
         else if (tokenValuesByType.containsKey(9))
         {
            //look through regular references and make sure they are actually pointing somewhere on that device also
            List<CollectionToken> collectionTokens = tokenValuesByType.get(9);
            for (CollectionToken collectionToken : collectionTokens)
            {
               if (!outputPointIds.contains(collectionToken.getName()))
               {
                  keepOutput = false;
                  break;
               }
            }
         }
      }

      return keepOutput;
   }

   /**
    * Merges template points into the device collection by oid or name. Missing points are added,
    * and matched points are enabled or disabled against the walk data. Counts and messages are
    * recorded on batchResultDto.
    */
   private void applyTemplateOutputPoints(DeviceDto deviceDtoTemplate,
                                          CollectionDto collectionDto,
                                          DeviceDto deviceDto,
                                          Map<String, String> discoveredOidValueMap,
                                          BatchResultDto batchResultDto)
   {
      boolean validatePoints = discoveredOidValueMap != null;

      // Every template output point counts as matched, including those that end up neither added
      // nor changed.
      batchResultDto.setNumberMatched(batchResultDto.getNumberMatched() + deviceDtoTemplate.getCollection().getOutputPoints().size());

      //Need to keep track of points that need to be added, enabled and disabled
      int numAdded = 0;
      int numEnabled = 0;
      int numDisabled = 0;

      //build a map of existing output points and template output points to compare
      Map<String, PointDto> deviceOutputPointMap = getPointTemplateKeyMap(collectionDto.getOutputPoints());
      // Points with the same key collapse into one entry and the last one wins, so only one of
      // them is compared.
      Map<String, PointDto> templateOutputPointMap = getPointTemplateKeyMap(deviceDtoTemplate.getCollection().getOutputPoints());

      Set<String> allMapKeys = new HashSet<>();
      allMapKeys.addAll(deviceOutputPointMap.keySet());
      allMapKeys.addAll(templateOutputPointMap.keySet());

      // When the device already has a list, it is changed in place and new template points are
      // appended to it.
      List<PointDto> allDeviceOutputPoints = collectionDto.getOutputPoints() != null ? collectionDto.getOutputPoints() : new ArrayList<>();

      for (String mapKey : allMapKeys)
      {
         PointDto deviceOutputPointDto = deviceOutputPointMap.get(mapKey);
         PointDto templateOutputPointDto = templateOutputPointMap.get(mapKey);

         //flags to hold device point work
         boolean createTemplatePoint = false;
         boolean updateDevicePoint = false;

         if (templateOutputPointDto != null)
         {
            //CASE 1: Template point with oid
            if (templateOutputPointDto.getSnmpConfig() != null && !StringUtils.isNullOrBlank(templateOutputPointDto.getSnmpConfig().getOid()))
            {
               String oid = CommonUtils.normalizeOid(templateOutputPointDto.getSnmpConfig().getOid());

               if (deviceOutputPointDto != null)
               {
                  //CASE 1a: template and matching device point have a matching oid
                  //make sure that the enabled status of the device point matches the template point
                  //Skip this if there are no discovered oids
                  if (validatePoints)
                  {
                     //The point is enabled if the discovered oids contain this oid or if it is a get table point
                     boolean enabledState = discoveredOidValueMap.containsKey(oid) ||
                                            (templateOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP_GET_TABLE);

                     // Only a real change of state marks the point for update and counting.
                     if (!deviceOutputPointDto.getEnabled().equals(enabledState))
                     {
                        deviceOutputPointDto.setEnabled(enabledState);
                        updateDevicePoint = true;
                     }
                  }
               }
               else
               {
                  //CASE 1b: No matching device point
                  //create a new point based on the template point only if it hasn't been checked against a walk result, or if it is in the walk result
                  if (!validatePoints || discoveredOidValueMap.containsKey(oid) ||
                      (templateOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP_GET_TABLE))
                  {
                     // Get-table points count as found whether or not the walk returned their oid.
                     createTemplatePoint = true;
                  }
               }
            } //CASE 2: Modbus output point
            else if (templateOutputPointDto.getModbusConfig() != null)
            {
               //CASE 2a: modbus point exists
               if (deviceOutputPointDto != null)
               {
                  // If the there is a config point match and the matching device point is currently disabled, need to set the enabled flag to true
                  if (Boolean.FALSE.equals(deviceOutputPointDto.getEnabled()))
                  {
                     // Modbus points in the template are re-enabled with no walk check. A null
                     // enabled flag is left as it is.
                     deviceOutputPointDto.setEnabled(true);
                     updateDevicePoint = true;
                  }
               }
               else
               {
                  //CASE 2b: modbus point doesn't exist, add it
                  createTemplatePoint = true;
               }
            }
            else if (deviceOutputPointDto == null)
            {
               //any other template point that doesn't exist on the device is added
               createTemplatePoint = true;
            }
         }
         else if (deviceOutputPointDto != null)
         {
            // Template point doesn't exist
            // This device output point will be disabled if it either:
            //    1. is a walk point, and the current walk doesn't cover the oid
            //    2. is a modbus point

            // Disabled points don't even need to be processed (they are already disabled), skipping this part
            if (Boolean.TRUE.equals(deviceOutputPointDto.getEnabled()) && deviceOutputPointDto.getProxyConfig() != null)
            {
               //CASE 3: Device output point is walk based
               if (deviceOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP &&
                   deviceOutputPointDto.getSnmpConfig() != null &&
                   !StringUtils.isNullOrBlank(deviceOutputPointDto.getSnmpConfig().getOid()))
               {
                  // Without walk data, device SNMP points missing from the template are left
                  // unchanged.
                  if (validatePoints)
                  {
                     //CASE 3a: Device point oid not in test/discover results
                     String oid = CommonUtils.normalizeOid(deviceOutputPointDto.getSnmpConfig().getOid());

                     if (!discoveredOidValueMap.containsKey(oid))
                     {
                        deviceOutputPointDto.setEnabled(false);
                        updateDevicePoint = true;
                     }
                  }
               }
               //CASE 4: Device output point is modbus based
               else if (deviceOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.MODBUS)
               {
                  //CASE 4a: template does not have point, disabled the device point
                  deviceOutputPointDto.setEnabled(false);
                  // Modbus device points missing from the template are disabled whether or not
                  // walk data was given.
                  updateDevicePoint = true;
               }
            }
         }

         if (createTemplatePoint)
         {
            //new points are enabled unless the template says otherwise
            if (templateOutputPointDto.getEnabled() == null)
            {
               // The template point object itself is appended to the device list, not a copy, so
               // this default also changes the point inside deviceDtoTemplate.
               templateOutputPointDto.setEnabled(true);
            }

            allDeviceOutputPoints.add(templateOutputPointDto);
            numAdded++;
         }

         if (updateDevicePoint)
         {
            // Every branch that sets updateDevicePoint has just set a non-null enabled flag, so
            // unboxing it here is safe.
            if (deviceOutputPointDto.getEnabled())
            {
               numEnabled++;
            }
            else
            {
               numDisabled++;
            }
         }
      }

      //clear out live values
      allDeviceOutputPoints.forEach(p -> p.setLiveValue(null));

      collectionDto.setOutputPoints(allDeviceOutputPoints);

      // Only added, enabled and disabled points count as processed. Matches that needed no change
      // do not.
      batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + numAdded + numEnabled + numDisabled);

      // All three messages are added even when their counts are zero.
      batchResultDto.addInfoMessage(deviceDto.getId(), deviceDto.getName(),
                                    LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ADDED, numAdded));
      batchResultDto.addInfoMessage(deviceDto.getId(), deviceDto.getName(),
                                    LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ENABLED, numEnabled));
      batchResultDto.addInfoMessage(deviceDto.getId(), deviceDto.getName(),
                                    LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_DISABLED, numDisabled));
   }

   /**
    * Maps template point ids and names to the device point ids with the same name. Returns an
    * empty map when the device has no output points.
    */
   private Map<String, String> getUpdatedOutputPointIdMap(CollectionDto collectionDto, DeviceDto deviceDtoTemplate)
   {
      Map<String, String> updatedIdMap = new HashMap<>();
      if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()))
      {
         Map<String, String> templateOutputPointNameIdMap = new HashMap<>();
         for (PointDto templateOutputPoint : deviceDtoTemplate.getCollection().getOutputPoints())
         {
            // If template points share a name, the last one's id is kept.
            templateOutputPointNameIdMap.put(templateOutputPoint.getName(), templateOutputPoint.getId());
         }

         //look for any new or updated output point ids
         for (PointDto deviceOutputPoint : collectionDto.getOutputPoints())
         {
            if (templateOutputPointNameIdMap.containsKey(deviceOutputPoint.getName()))
            {
               //map both the template point id and the point name to the device point id
               updatedIdMap.put(templateOutputPointNameIdMap.get(deviceOutputPoint.getName()), deviceOutputPoint.getId());
               // Formulas may reference a template point by its template id or by its name,
               // because exported templates carry names, so both keys lead to the device point id.
               // Example: template point "t1" named "Temp" matched to device point "d9" gives
               // {t1→d9, Temp→d9}.
               updatedIdMap.put(deviceOutputPoint.getName(), deviceOutputPoint.getId());
            }
         }
      }
      return updatedIdMap;
   }

   /**
    * Maps each device and circuit output point's KPI reference to its id, ignoring case.
    */
   private CaseInsensitiveMap<String, String> getKpiReferenceToPointIdMap(CollectionDto collectionDto, DeviceEntity deviceEntity)
   {
      CaseInsensitiveMap<String, String> kpiReferenceToPointIdMap = new CaseInsensitiveMap<>();

      if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()))
      {
         for (PointDto deviceOutputPoint : collectionDto.getOutputPoints())
         {
            // Later puts replace earlier ones with the same reference, so circuit points added
            // below win over device points.
            kpiReferenceToPointIdMap.put(this.deviceService.getDeviceKpiReference(deviceOutputPoint), deviceOutputPoint.getId());
         }
      }

      if (CollectionUtils.isNotEmpty(deviceEntity.getCircuits()))
      {
         for (CircuitEntity circuitEntity : deviceEntity.getCircuits())
         {
            for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints())
            {
               kpiReferenceToPointIdMap.put(this.deviceService.getDeviceKpiReference(pointEntity), pointEntity.getId());
            }
         }
      }

      return kpiReferenceToPointIdMap;
   }

   /**
    * Rewrites each "{key}" reference in the formulas as "{value}", for every entry whose key and
    * value are both non-null. Points without a formula are skipped.
    */
   private void remapOutputPointFormulas(List<PointDto> outputPoints, Map<String, String> updatedReferenceMap)
   {
      for (PointDto outputPointDto : outputPoints)
      {
         //replace each mapped reference in the derived formula
         if (outputPointDto.getProxyConfig() != null && !StringUtils.isNullOrBlank(outputPointDto.getProxyConfig().getDerivedFormula()))
         {
            String formula = outputPointDto.getProxyConfig().getDerivedFormula();
            for (Map.Entry<String, String> updatedIdMapEntry : updatedReferenceMap.entrySet())
            {
               if (updatedIdMapEntry.getKey() != null && updatedIdMapEntry.getValue() != null)
               {
                  // The key is wrapped in literal braces and passed through Pattern.quote, so only
                  // a whole "{key}" reference is matched, even when the key holds regex
                  // metacharacters. Example: with key "t1" and value "d9", "{t1}+{t10}" becomes
                  // "{d9}+{t10}".
                  String searchFor = "[{]" + Pattern.quote(updatedIdMapEntry.getKey()) + "[" + '}' + "]";
                  String replaceWith = Matcher.quoteReplacement('{' + updatedIdMapEntry.getValue() + '}');
                  formula = formula.replaceAll(searchFor, replaceWith);
               }
            }
            outputPointDto.getProxyConfig().setDerivedFormula(formula);
         }
      }
   }

   /**
    * Creates the template's circuits on the device when it has none, remapping their point
    * formulas to the device point ids.
    */
   private void createTemplateCircuits(DeviceDto deviceDtoTemplate,
                                       com.fendenex.environet.evo.facilities.data.entity.DeviceEntity deviceEntity,
                                       Map<String, String> updatedIdMap,
                                       BatchResultDto batchResultDto,
                                       EntityManager em)
   {
      int numCircuitsAdded = 0;

      //only create the template circuits when the device has no circuits yet
      if (CollectionUtils.isNotEmpty(deviceDtoTemplate.getCircuits())
          && CollectionUtils.isEmpty(deviceEntity.getCircuits()))
      {
         // Circuits are created only when the device has none, null or empty, so applying the
         // template again does not duplicate them.
         batchResultDto.setNumberMatched(batchResultDto.getNumberMatched() + deviceDtoTemplate.getCircuits().size());

         if (deviceEntity.getCircuits() == null)
         {
            deviceEntity.setCircuits(new ArrayList<>());
         }

         for (CircuitDto circuitDto : deviceDtoTemplate.getCircuits())
         {
            //reset device reference
            DeviceDto circuitDeviceDto = new DeviceDto();
            // This changes the template's circuit dto in place, pointing it at this device by id
            // only.
            circuitDeviceDto.setId(deviceEntity.getId());
            circuitDto.setDevice(circuitDeviceDto);

            //give the circuit a new empty collection
            CollectionDto collectionDto = new CollectionDto();
            circuitDto.setCollection(collectionDto);

            //remap any output points that need to reference the id of the instance point
            CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
            // Formulas are remapped before the circuit is created, so the saved circuit points
            // reference the device point ids instead of the template ids or names.
            remapCircuitOutputPointFormulas(circuitPointMapper, updatedIdMap);

            CircuitEntity createdCircuit = this.circuitService.createCircuitEntityInTransaction(circuitDto, false, em);

            // Keeps the entity's circuit list up to date within this call, so the KPI lookup in
            // applyTemplate sees the circuits just created.
            deviceEntity.getCircuits().add(createdCircuit);

            numCircuitsAdded++;
         }

         batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + numCircuitsAdded);
         batchResultDto.addInfoMessage(deviceEntity.getId(), deviceEntity.getName(),
                                       LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_CIRCUITS_ADDED, numCircuitsAdded));
      }
   }

   /**
    * Gets a map of the points keyed by their normalized oid, or by their name if they have no oid
    *
    * @param pointDtos the pointDtos
    * @return a map that contains the key to point
    */
   private Map<String, PointDto> getPointTemplateKeyMap(List<PointDto> pointDtos)
   {
      Map<String, PointDto> templateToDevicePointMap = new HashMap<>();
      if (pointDtos != null)
      {
         for (PointDto pointDto : pointDtos)
         {
            String key;
            // Oids are normalized so that differently written forms of the same oid match. Points
            // without an oid fall back to their name.
            if (pointDto.getSnmpConfig() != null && !StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid()))
            {
               key = CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid());
            }
            else
            {
               key = pointDto.getName();
            }
            // A later point with the same key replaces an earlier one.
            templateToDevicePointMap.put(key, pointDto);
         }
      }

      return templateToDevicePointMap;
   }

   /**
    * Gathers the non-null points held by the mapper, remaps their formulas, then disables proxies
    * whose targets were not remapped.
    */
   private void remapCircuitOutputPointFormulas(CircuitPointMapper mapper, Map<String, String> updatedIdMap)
   {
      List<PointDto> circuitOutputPoints = new ArrayList<>();
      for (CircuitPointMapper.MapGetter getter : mapper.getGetters().values())
      {
         PointDto pointDto = getter.get();
         if (pointDto != null)
         {
            circuitOutputPoints.add(pointDto);
         }
      }
      remapOutputPointFormulas(circuitOutputPoints, updatedIdMap);
      disableInvalidCircuitPoints(circuitOutputPoints, updatedIdMap);
   }

   /**
    * A proxy point whose reference is not one of the device point ids in updatedIdMap is turned
    * into a disabled, formula-less derived point.
    */
   private void disableInvalidCircuitPoints(List<PointDto> circuitPoints, Map<String, String> updatedIdMap)
   {
      for (PointDto pointDto : circuitPoints)
      {
         if (pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getValueSource() == PointValueSource.PROXY &&
             !StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula()))
         {
            String formula = pointDto.getProxyConfig().getDerivedFormula();
            // Removing every brace turns a single-reference proxy formula such as "{d9}" into
            // "d9". A formula with extra text or more than one reference never equals a mapped id,
            // so it takes the disabling branch below.
            String pointReference = formula.replaceAll("[}{]", "");

            //if the referenced point has been remapped to the instance point id, then proceed
            if (!updatedIdMap.containsValue(pointReference))
            {
               // The point stays on the circuit but becomes a disabled derived point with no
               // formula, instead of proxying a point the device does not have.
               pointDto.setEnabled(false);
               pointDto.getProxyConfig().setValueSource(PointValueSource.DERIVED);
               pointDto.getProxyConfig().setDerivedFormula(null);
            }
         }
      }
   }

   public DeviceTemplateMappingService(CircuitService circuitService, CollectionService collectionService, DashboardService dashboardService,
                                       DeviceService deviceService, DeviceTemplateService deviceTemplateService, final PointService pointService)
   {
      this.circuitService = circuitService;
      this.collectionService = collectionService;
      this.dashboardService = dashboardService;
      this.deviceService = deviceService;
      this.deviceTemplateService = deviceTemplateService;
      this.pointService = pointService;
   }
}
