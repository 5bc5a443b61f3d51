/*
 * Thin Spring service that passes each component operation straight to NiagaraComponentDao, with
 * no validation or transformation of its own. The only adaptation is wrapping a patch list in
 * NiagaraComponentDtos. Ping, force-poll and formula testing are package-private, so only code in
 * this package can reach them.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Provides management for NiagaraComponent's
 */
@Service
public class NiagaraComponentService {

    /**
     * The only collaborator. It is injected through the constructor and used by every method.
     */
    private final NiagaraComponentDao niagaraComponentDao;

    public void createNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.createComponent(niagaraComponentDto);
    }

    public void updateNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.updateComponent(niagaraComponentDto);
    }

    /**
     * The list goes into the wrapper unchanged. Null or empty input is not checked here, so its
     * handling rests with the wrapper and the DAO.
     */
    public void patchNiagaraComponents(List<NiagaraComponentDto> niagaraComponentDtos) {
        niagaraComponentDao.patchComponents(new NiagaraComponentDtos(niagaraComponentDtos));
    }

    public void deleteNiagaraComponent(String id) {
        niagaraComponentDao.deleteComponent(id);
    }

    void pingNetworkedComponent(String id) {
        niagaraComponentDao.pingNetworkedComponent(id);
    }

    void forcePollNetworkedComponent(String id) {
        niagaraComponentDao.forcePollNetworkedComponent(id);
    }

    /**
     * All four arguments are forwarded as given. The id, formula, formula type and precision are
     * not checked here, and the DAO's result is returned directly.
     */
    FormulaTestResultDto testComponentFormula(String id, String testFormula, String formulaType, int precision) {
        return niagaraComponentDao.testComponentFormula(id, testFormula, formulaType, precision);
    }

    /**
     * Optimizes the polling of a component
     * @param id to operate on
     * @param niagaraComponentDto with the polling settings
     * @return the updated component
     */
    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {
        // Forwards the id and the polling settings together and returns whatever component the DAO
        // reports.
        return niagaraComponentDao.optimizePolling(id, niagaraComponentDto);
    }

    /* Constructor */

    public NiagaraComponentService(NiagaraComponentDao niagaraComponentDao) {
        this.niagaraComponentDao = niagaraComponentDao;
    }
}
