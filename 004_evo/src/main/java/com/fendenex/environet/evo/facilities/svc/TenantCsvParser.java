/*
 * Converts tenant DTOs to CSV text and back. For export, convertToCsv builds the header from
 * HEADERS plus the custom field columns, then writes each tenant's values in that same order and
 * passes the rows to the inherited toCsv. For import, parseCsv hands the inherited parser a
 * callback, setDtoField, that is called for each cell. The callback matches the column header
 * against the fixed names and fills the DTO, turning circuit paths into circuit, device and site
 * DTOs and turning KPI and allocation cells into PointDtos. The injected CustomFieldService
 * handles the trailing custom field columns in both directions.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Reads and writes tenants as CSV. A tenant's circuits are written as "Site/Device/Circuit" paths
 * separated by ';', its KPIs as point paths, and its allocated amps, kVA and kW as numbers. Each
 * custom field of the tenant domain gets a column of its own, named "#" + the field name.
 */
@Service
public class TenantCsvParser extends CommonCsvParser<TenantDto> {

	/**
	 * Imported headers are matched with equalsIgnoreCase, so "name" or "NAME" also fills the Name
	 * column.
	 */
	private static final String NAME = "Name";
	private static final String TENANT_ID = "Tenant ID";
	private static final String ADDRESS_LINE_1 = "Address Line 1";
	private static final String ADDRESS_LINE_2 = "Address Line 2";
	private static final String ADDRESS_LINE_3 = "Address Line 3";
	private static final String CONTACT_NAME = "Contact Name";
	private static final String AMPS_ALLOCATED = "Amps Allocated";
	private static final String KVA_ALLOCATED = "kVA Allocated";
	private static final String KW_ALLOCATED = "kW Allocated";
	private static final String CIRCUITS = "Circuits";
	private static final String KPI1 = "KPI 1";
	private static final String KPI2 = "KPI 2";
	private static final String KPI3 = "KPI 3";

	/**
	 * Splits site, device and circuit inside one circuit path; whole paths are separated from each
	 * other by the inherited INNER_FIELD_SEPARATOR.
	 */
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Used on export to add the custom field headers and values, and on import to read any column
	 * that is not a fixed one.
	 */
	private final CustomFieldService customFieldService;

	/**
	 * The column order of every exported row; convertToCsv adds the row values in this same
	 * order, so both must change together. The custom field columns follow these.
	 */
	private static final List<String> HEADERS = new ArrayList<>();

	static {
		HEADERS.add(NAME);
		HEADERS.add(TENANT_ID);
		HEADERS.add(ADDRESS_LINE_1);
		HEADERS.add(ADDRESS_LINE_2);
		HEADERS.add(ADDRESS_LINE_3);
		HEADERS.add(CONTACT_NAME);
		HEADERS.add(AMPS_ALLOCATED);
		HEADERS.add(KVA_ALLOCATED);
		HEADERS.add(KW_ALLOCATED);
		HEADERS.add(CIRCUITS);
		HEADERS.add(KPI1);
		HEADERS.add(KPI2);
		HEADERS.add(KPI3);
	}

	/**
	 * Writes the header row, then one row per tenant. A null or empty list gives the header row
	 * only.
	 */
	public String convertToCsv(List<TenantDto> tenantDtoList, List<String> customFieldDomainNames) throws IOException {
		List<String[]> csvRows = new ArrayList<>();
		// This copies HEADERS, so the custom field headers added for this call never grow the
		// shared static list.
		List<String> headers = new ArrayList<>(HEADERS);
		customFieldService.addCustomFieldHeadersToCsv(headers, customFieldDomainNames);
		csvRows.add(headers.toArray(new String[0]));

		if (tenantDtoList != null && tenantDtoList.size() > 0) {
			for (TenantDto tenantDto : tenantDtoList) {
				List<String> row = new ArrayList<>();
				row.add(tenantDto.getName());
				row.add(tenantDto.getTenantId());
				row.add(tenantDto.getAddressLine1());
				row.add(tenantDto.getAddressLine2());
				row.add(tenantDto.getAddressLine3());
				// A missing contact or KPI still adds an empty cell, so the row keeps the header's
				// column count; skipping it would shift every later value into the wrong column.
				row.add(tenantDto.getContact() != null ? tenantDto.getContact().getName() : "");
				row.add(getFormula(tenantDto.getAmpsAllocated()));
				row.add(getFormula(tenantDto.getKvaAllocated()));
				row.add(getFormula(tenantDto.getKwAllocated()));
				// Example: circuit "C1" on device "PDU/1" at site "Main" is written as
				// "Main/PDU/1/C1", and parseCircuitPaths reads it back with the same three names.
				row.add(getCircuitPaths(tenantDto.getCircuits()));
				row.add(tenantDto.getKpi1() != null ? tenantDto.getKpi1().getPointPath() : "");
				row.add(tenantDto.getKpi2() != null ? tenantDto.getKpi2().getPointPath() : "");
				row.add(tenantDto.getKpi3() != null ? tenantDto.getKpi3().getPointPath() : "");
				// The custom field values go after the fixed columns and are driven by the same
				// customFieldDomainNames list as the headers added above.
				customFieldService.addCustomFieldValuesToCsv(tenantDto.getCustomFields(), row, customFieldDomainNames);
				csvRows.add(row.toArray(new String[0]));
			}
		}
		return toCsv(csvRows);
	}

	/**
	 * Only the Name column is required. Columns with other headers are ignored unless they name a
	 * custom field of the tenant domain.
	 */
	public CsvParseResult<TenantDto> parseCsv(String csv, List<String> customFieldDomainNames) throws IOException {
		// The lambda captures customFieldDomainNames so that every unmatched column can be checked
		// against the domain's custom fields.
		return parseCsv(TenantDto.class, csv, new String[] { NAME },
				(dto, fieldName, fieldValue) -> setDtoField(dto, fieldName, fieldValue, customFieldDomainNames));
	}

	/**
	 * Blank allocation cells leave the allocation unset, so an update keeps the stored formula and
	 * a new tenant gets the default. A blank KPI cell gives a KPI with a blank path, which clears
	 * that KPI on update; a blank Contact Name gives a contact with a blank name, which clears
	 * the contact.
	 */
	private void setDtoField(TenantDto tenantDto, String fieldName, String fieldValue, List<String> customFieldDomainNames) {
		// The first header that matches wins. An unmatched header is dropped silently when
		// customFieldDomainNames is null.
		if (fieldName.equalsIgnoreCase(NAME)) {
			tenantDto.setName(fieldValue);
		} else if (fieldName.equalsIgnoreCase(TENANT_ID)) {
			tenantDto.setTenantId(fieldValue);
		} else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_1)) {
			tenantDto.setAddressLine1(fieldValue);
		} else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_2)) {
			tenantDto.setAddressLine2(fieldValue);
		} else if (fieldName.equalsIgnoreCase(ADDRESS_LINE_3)) {
			tenantDto.setAddressLine3(fieldValue);
		} else if (fieldName.equalsIgnoreCase(CONTACT_NAME)) {
			// Any contact already on the DTO is replaced by a new one that carries only the name.
			tenantDto.setContact(new ContactDto());
			tenantDto.getContact().setName(fieldValue);
		} else if (fieldName.equalsIgnoreCase(AMPS_ALLOCATED)) {
			tenantDto.setAmpsAllocated(createAllocatedPoint(fieldValue, fieldName));
		} else if (fieldName.equalsIgnoreCase(KVA_ALLOCATED)) {
			tenantDto.setKvaAllocated(createAllocatedPoint(fieldValue, fieldName));
		} else if (fieldName.equalsIgnoreCase(KW_ALLOCATED)) {
			tenantDto.setKwAllocated(createAllocatedPoint(fieldValue, fieldName));
		} else if (fieldName.equalsIgnoreCase(CIRCUITS)) {
			// A blank Circuits cell leaves the circuits unset, not an empty list.
			if (!StringUtils.isNullOrBlank(fieldValue)) {
				tenantDto.setCircuits(parseCircuitPaths(fieldValue));
			}
		} else if (fieldName.equalsIgnoreCase(KPI1)) {
			tenantDto.setKpi1(createKpiPoint(fieldValue));
		} else if (fieldName.equalsIgnoreCase(KPI2)) {
			tenantDto.setKpi2(createKpiPoint(fieldValue));
		} else if (fieldName.equalsIgnoreCase(KPI3)) {
			tenantDto.setKpi3(createKpiPoint(fieldValue));
		} else if (customFieldDomainNames != null) {
			tenantDto.setCustomFields(customFieldService.processCustomFieldFromCsv(
					tenantDto.getCustomFields(), fieldName, fieldValue, customFieldDomainNames));
		}
	}

	/**
	 * A numeric derived point that carries the allocation formula, which must be a number. Type
	 * and value source are set because the tenant's point validation requires them. Null for a
	 * blank cell.
	 */
	private PointDto createAllocatedPoint(String fieldValue, String fieldName) {
		PointDto pointDto = null;
		if (!StringUtils.isNullOrBlank(fieldValue)) {
			pointDto = new PointDto();
			pointDto.setType(PointType.NUMERIC);
			PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
			proxyConfig.setValueSource(PointValueSource.DERIVED);
			proxyConfig.setDerivedFormula(getDecimalFormula(fieldValue, fieldName));
			pointDto.setProxyConfig(proxyConfig);
		}
		return pointDto;
	}

	/**
	 * Unlike the allocations, a KPI point is always created, even for a null or blank value; it
	 * holds only the path.
	 */
	private PointDto createKpiPoint(String fieldValue) {
		PointDto pointDto = new PointDto();
		pointDto.setPointPath(fieldValue);
		return pointDto;
	}

	/**
	 * Each path is "Site/Device/Circuit": the site is the text before the first '/', the circuit
	 * the text after the last one, and the device the text between, so a device name may itself
	 * contain '/'. The circuits carry only these names; TenantService looks up their ids.
	 */
	private List<CircuitDto> parseCircuitPaths(String fieldValue) {
		List<CircuitDto> circuitDtos = new ArrayList<>();
		// Entries that are empty after trimming are skipped, so "A/B/C; ;D/E/F" gives two
		// circuits. Only the whole path is trimmed, so spaces around '/' stay in the names.
		for (String path : fieldValue.split(INNER_FIELD_SEPARATOR)) {
			path = path.trim();
			if (path.isEmpty()) {
				continue;
			}
			int firstSeparator = path.indexOf(PATH_SEPARATOR);
			int lastSeparator = path.lastIndexOf(PATH_SEPARATOR);
			// A valid path needs at least two '/'. "Site/Circuit" has first == last, and "Circuit"
			// has none; both throw with the path in the message.
			if (firstSeparator < 0 || firstSeparator == lastSeparator) {
				throw new InvalidParameterException(MessageKeys.CIRCUIT_PATH_NOT_FOUND, path);
			}

			LocationDto locationDto = new LocationDto();
			// Example "Main/PDU/1/C1": first is 4 and last is 10, which gives site "Main", device
			// "PDU/1" and circuit "C1". Empty segments are accepted, so "/Dev/C1" gives an empty
			// site name.
			locationDto.setName(path.substring(0, firstSeparator));
			DeviceDto deviceDto = new DeviceDto();
			deviceDto.setName(path.substring(firstSeparator + 1, lastSeparator));
			deviceDto.setLocation(locationDto);
			CircuitDto circuitDto = new CircuitDto();
			circuitDto.setName(path.substring(lastSeparator + 1));
			circuitDto.setDevice(deviceDto);
			circuitDtos.add(circuitDto);
		}
		return circuitDtos;
	}

	private String getCircuitPaths(List<CircuitDto> circuitDtos) {
		List<String> paths = new ArrayList<>();
		if (circuitDtos != null) {
			for (CircuitDto circuitDto : circuitDtos) {
				// A missing device or site becomes an empty segment. A circuit with no device is
				// written as "//C1", which parses back with an empty site and an empty device.
				DeviceDto deviceDto = circuitDto.getDevice();
				String locationName = (deviceDto != null && deviceDto.getLocation() != null)
						? deviceDto.getLocation().getName() : "";
				String deviceName = deviceDto != null ? deviceDto.getName() : "";
				paths.add(locationName + PATH_SEPARATOR + deviceName + PATH_SEPARATOR + circuitDto.getName());
			}
		}
		// A null or empty circuit list gives an empty cell.
		return String.join(INNER_FIELD_SEPARATOR, paths);
	}

	private String getFormula(PointDto pointDto) {
		// There is no formula to write when the point or its proxy config is missing, so the cell
		// is empty.
		return (pointDto != null && pointDto.getProxyConfig() != null)
				? getCsvValue(pointDto.getProxyConfig().getDerivedFormula()) : "";
	}

	public TenantCsvParser(CustomFieldService customFieldService) {
		this.customFieldService = customFieldService;
	}
}
