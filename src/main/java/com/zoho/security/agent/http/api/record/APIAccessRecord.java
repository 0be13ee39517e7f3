/*
 * Collects sample requests per configured HTTP API for the API access record the agent sends to its
 * server. At most API_ACCESS_RECORD_LIST_THRESHOLD_VALUE samples are kept per API name until they
 * are taken; later samples of a full API are dropped.
 */
package com.zoho.security.agent.http.api.record;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.util.constant.AppConstant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class APIAccessRecord {

	/**
	 * The broker whose cache holds this record.
	 */
	private final AgentBroker agentBroker;
	private final Map<String, List<SampleHttpAPIRequest>> samples = new LinkedHashMap<>();

	public APIAccessRecord(AgentBroker agentBroker) {
		this.agentBroker = agentBroker;
	}

	/**
	 * @return whether the sample was kept
	 */
	public synchronized boolean addSampleRequest(SampleHttpAPIRequest sample) {
		List<SampleHttpAPIRequest> apiSamples = samples.computeIfAbsent(sample.getName(), name -> new ArrayList<>());
		if (apiSamples.size() >= AppConstant.API_ACCESS_RECORD_LIST_THRESHOLD_VALUE) {
			return false;
		}
		apiSamples.add(sample);
		return true;
	}

	/**
	 * Hands over the samples kept so far and starts afresh.
	 */
	public synchronized Map<String, List<SampleHttpAPIRequest>> takeSampleRequests() {
		Map<String, List<SampleHttpAPIRequest>> taken = new LinkedHashMap<>(samples);
		samples.clear();
		return taken;
	}
}
