/*
 * Posts changed agent package descriptions to "/waf/agent/package" and then rewrites the local
 * package cache. send() first runs collectDiscoveredPackages, which compares each stored package
 * entry with the current milestone and CA certificate packages. It fills two collections: a JSON
 * array holding only the changed packages to post, and a full list to cache. Only when that array
 * is non-empty does send build the body, run doCall and store the cache, so the cache is rewritten
 * only after the call returns without throwing.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.call.WAFAgentServerPostCall;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WAFAgentPackageNotifier extends WAFAgentServerPostCall {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentPackageNotifier.class.getName());
	
	private Collection<DataFormat> agentPackagesToBeCached;
		
	private JSONArray agentPackagesToBeSend;
	
	private AgentBroker agentBroker = null;
		
	public WAFAgentPackageNotifier(AgentBroker agentBroker) throws WAFAgentException {
		
		super(agentBroker,"/waf/agent/package" );
	
		this.agentBroker = agentBroker;
		// Runs addCACert on the broker's cache manager at construction, before any send reads the
		// "CACerts" package from the registry.
		agentBroker.getCacheManager().addCACert();
	}

	private void collectDiscoveredPackages(AgentStateManager agentStateManager) throws WAFAgentException {
		Collection<DataFormat> storedAgentPackagesData = null;
		// A failed cache read is only logged and leaves the stored data null, which leads to the
		// branch that sends every enabled package.
		try {
			storedAgentPackagesData = agentStateManager.getStoredAgentPackages();
		}
		catch(Throwable th) {
			LOGGER.log(Level.SEVERE, "WAF Agent packages local cache read failed. Exception:", th);
		}
		WAFAgentPackageRegistry agentPackageRegistry = getAgentBroker().getCacheManager().getAgentPackageRegistry();
		//collect the entries
		if(getAgentBroker().getSystemConfiguration().isPackageWAFMilestoneDiscoveryEnabled() ||  getAgentBroker().getSystemConfiguration().isPackageCACertsDiscoveryEnabled()){
			// Fresh collections on each pass keep packages collected by an earlier send from being
			// posted again.
			agentPackagesToBeCached = new ArrayList<DataFormat>();
			agentPackagesToBeSend = new JSONArray();
			boolean milestoneStored = false;
			boolean caCertsStored = false;
			if(storedAgentPackagesData != null) {
				for(DataFormat  agentPackageData : storedAgentPackagesData) {
					String name = agentPackageData.getString("NAME");
					if(name != null){
						//WAF_MILESTONE
						if(getAgentBroker().getSystemConfiguration().isPackageWAFMilestoneDiscoveryEnabled() &&  name.equals("WAFMilestone")){
							WAFAgentMilestone storedWAFAgentMilestone = new WAFAgentMilestone(agentPackageData);
							milestoneStored = true;
    						WAFAgentMilestone wafAgentMilestone = getAgentBroker().getAgentStateManager().getWAFAgentMilestone();
    						
    						// A changed milestone puts the current data in both lists, and
    						// continue skips the stale stored entry. An unchanged one falls
    						// through and its stored entry is cached as is.
    						if(!storedWAFAgentMilestone.equals(wafAgentMilestone)) {
    							DataFormat agentMilestoneData = wafAgentMilestone.getData(FormatFactory.JSON);
    							
    							agentPackagesToBeSend.put(agentMilestoneData.getOriginal());
    							agentPackagesToBeCached.add(agentMilestoneData);
    							continue;
    						}
						}
						
						//CA_CERTS
						if(getAgentBroker().getSystemConfiguration().isPackageCACertsDiscoveryEnabled() &&  name.equals("CACerts")){
							WAFAgentCACerts storedAgentCACerts = new WAFAgentCACerts(agentPackageData);
							caCertsStored = true;
							
    						WAFAgentCACerts agentCACerts = (WAFAgentCACerts) agentPackageRegistry.getPackage("CACerts");
    						// Same rule as for the milestone: a changed CA cert package is sent
    						// and cached, and an unchanged one keeps its stored entry.
    						if(!storedAgentCACerts.equals(agentCACerts)) {
    							DataFormat caCertsData = agentCACerts.getData(FormatFactory.JSON);
    							
    							agentPackagesToBeSend.put(caCertsData.getOriginal());
    							agentPackagesToBeCached.add(caCertsData);
    							continue;
    						}
						}
						
						//OTHERS
						agentPackagesToBeCached.add(agentPackageData);
					}else{
						// A stored entry without a NAME aborts the whole collection with
						// AGENT_PACKAGES_INITIALISATION_FAILED, and nothing is sent or cached.
						LOGGER.log(Level.WARNING, "WAF Agent package with invalid name {0}.", name); 
						throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED); 
					}
				}
			}else {
				LOGGER.log(Level.WARNING, "WAF Agent packages details not found in local store. Agent Id: {0}", getAgentBroker().getAgentStateManager().getWAFAgent().getAgentId());
			}
			
			// An enabled package with no stored entry (each one, with no stored data) counts as
			// changed, so it is both sent and cached.
			if(getAgentBroker().getSystemConfiguration().isPackageWAFMilestoneDiscoveryEnabled() && !milestoneStored){
				WAFPackage wafMilestone = getAgentBroker().getAgentStateManager().getWAFAgentMilestone();
				DataFormat agentMilestoneData = wafMilestone.getData(FormatFactory.JSON);
				
				agentPackagesToBeSend.put(agentMilestoneData.getOriginal());
				agentPackagesToBeCached.add(wafMilestone.getData(FormatFactory.JSON));
			}
			
			if(getAgentBroker().getSystemConfiguration().isPackageCACertsDiscoveryEnabled() && !caCertsStored){
				WAFPackage agentCACerts = agentPackageRegistry.getPackage("CACerts");
				DataFormat caCertsData = agentCACerts.getData(FormatFactory.JSON);
				
				agentPackagesToBeSend.put(caCertsData.getOriginal());
				agentPackagesToBeCached.add(caCertsData);
			}
		}
	}
	
	private void initBodyParams(){
		addPortalIDToBodyParam();
		addAppIdToBodyParam();
		addBodyParam("agentId", getAgentBroker().getAgentStateManager().getWAFAgent().getAgentId());
		// The package array is sent as one JSON text value in the body parameter "agentPackage".
		addBodyParam("agentPackage", agentPackagesToBeSend.toString()); 
	}
	
	public void send() throws WAFAgentServerCallException, WAFAgentException {
		AgentStateManager dataStore = agentBroker.getAgentStateManager();
		
		collectDiscoveredPackages(dataStore);
		
		// Nothing is posted and the cache is left untouched when no package differs from the
		// stored copy.
		if(agentPackagesToBeSend != null && !agentPackagesToBeSend.isEmpty()) {

			initBodyParams();
			
			doCall();
			
			LOGGER.log(Level.INFO, "Changed agent packages details has been notified to WAF Server");	
			
			// Storing after doCall means a call that throws leaves the old cache in place, so the
			// next send compares against it again and posts the same changes.
			dataStore.storeAgentPackagesLocalCache(agentPackagesToBeCached);
		}	
	}
}
