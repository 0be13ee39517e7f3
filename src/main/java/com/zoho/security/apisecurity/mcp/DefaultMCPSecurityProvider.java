/*
 * Supplies the provider that restricts nothing: getAllowedTools returns the very set it is given,
 * so the handler always finds every offered tool allowed and reuses the cached list.
 */
package com.zoho.security.apisecurity.mcp;

import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;

import java.util.Set;

/**
 * The {@link MCPSecurityProvider} used when the host application does not install one: it denies nothing, so every tool the HTTP APIs offer is
 * advertised and callable.
 */
public class DefaultMCPSecurityProvider implements MCPSecurityProvider
{

	@Override
	public Set<HttpAPIMcpTool> getAllowedTools (Set<HttpAPIMcpTool> tools)
	{
		return tools;
	}

}
