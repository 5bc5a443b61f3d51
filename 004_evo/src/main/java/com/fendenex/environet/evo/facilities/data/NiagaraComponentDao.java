package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import java.util.HashMap;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Component requests go through niagaraClient; only testComponentFormula and optimizePolling hand
 * Niagara's reply back to the caller.
 */
@Repository
public class NiagaraComponentDao {

    private final NiagaraClient niagaraClient;

    public NiagaraComponentDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Creates the specified NiagaraComponent.
     *
     * @param niagaraComponentDto The NiagaraComponent to create
     */
    public void createComponent(NiagaraComponentDto niagaraComponentDto) {
        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .post("/components")
                    .entity(niagaraComponentDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }

        // The reply is read as NiagaraComponentDto but dropped, so the caller gets no id or other
        // data back from the create.
        niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }

    /**
     * Updates the specified NiagaraComponent.
     *
     * @param niagaraComponentDto The NiagaraComponent to update
     */
    public void updateComponent(NiagaraComponentDto niagaraComponentDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The path id comes from the DTO itself; a null id formats as "/components/null".
            niagaraRequestDto = NiagaraRequestBuilder
                    .put(String.format("/components/%s", niagaraComponentDto.getId()))
                    .entity(niagaraComponentDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling component", e);
        }

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Updates the specified components
     *
     * @param niagaraComponentDtos  NiagaraComponents wrapper
     */
    public void patchComponents(NiagaraComponentDtos niagaraComponentDtos) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // One PATCH carries every component in the wrapper, rather than one request per
            // component.
            niagaraRequestDto = NiagaraRequestBuilder
                    .patch("/components")
                    .entity(niagaraComponentDtos)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling components", e);
        }

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Deletes the specified component
     *
     * @param id The component id
     */
    public void deleteComponent(String id) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete(String.format("/components/%s", id))
                .build();

        // No response type is passed and the method returns nothing.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Pings the NiagaraComponent with the networked station device
     *
     * @param id The NiagaraComponent id
     */
    public void pingNetworkedComponent(String id) {
        // A GET whose reply is discarded; the method only triggers the ping.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/components/%s/ping", id))
                .build();

        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Force polls the NiagaraComponent from the networked station device
     *
     * @param id The NiagaraComponent id
     */
    public void forcePollNetworkedComponent(String id) {
        // Same pattern as the ping: a GET used to trigger the poll, reply discarded.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/components/%s/force-poll", id))
                .build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Given a component and the formula information, test to see if the component can execute this formula.
     *
     * @param id The NiagaraComponent id
     * @param testFormula           The formula to test
     * @param formulaType           The formula type
     * @param precision             The precision
     * @return The result of the test
     */
    public FormulaTestResultDto testComponentFormula(String id, String testFormula, String formulaType, int precision) {
        // Every parameter is sent as a string; precision is converted, so 3 goes out as "3".
        HashMap<String, String> params = new HashMap<>();
        params.put("testFormula", testFormula);
        params.put("formulaType", formulaType);
        params.put("precision", String.valueOf(precision));

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/components/%s/formula-test", id))
                .withParams(params)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, FormulaTestResultDto.class);
    }

    /**
     * Requests optimized polling settings for the specified NiagaraComponent.
     *
     * @param id The NiagaraComponent id
     * @param niagaraComponentDto The NiagaraComponent to optimize polling settings for
     * @return The NiagaraComponent returned by Niagara
     */
    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {

        NiagaraRequestDto niagaraRequestDto;

        try {
            // The path id is given separately from the DTO, so it is not read from
            // niagaraComponentDto. The returned DTO is Niagara's reply, not the argument.
            niagaraRequestDto = NiagaraRequestBuilder
                    .post(String.format("/components/%s/optimize-polling", id))
                    .entity(niagaraComponentDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling NiagaraComponent", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, NiagaraComponentDto.class);
    }

}
