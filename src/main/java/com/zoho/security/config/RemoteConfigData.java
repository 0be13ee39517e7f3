/*
 * Configuration data that combines the build configuration with configuration received from the
 * remote server. The remote data is validated against the schema on its own first; then, attribute
 * by attribute, a value the remote data holds replaces the build value, a nested block held by
 * both is combined the same way, and a keyed list keeps the build entries with remote entries
 * replacing those with the same keys and the others appended. Attributes the remote data lacks
 * keep their build values. getData gives the combined data as a MAP format.
 */
package com.zoho.security.config;

import com.zoho.security.config.ConfigAttributeSchema.Kind;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build configuration overlaid with remote configuration.
 */
public class RemoteConfigData extends ConfigData {
	
	private RemoteConfigData( DataFormat<?> data, Map<ConfigAttributeSchema<?>, Slot> slots ) {
		super( data, slots );
	}
	
	/**
	 * Overlays the remote data on the build data.
	 *
	 * @param buildConfigData The validated build configuration; null means there is none
	 * @param remoteData The remote configuration, validated here
	 * @param schema The schema of both
	 * @return The combined configuration
	 * @throws ConfigValidationException If the remote data, or a combined list, is invalid
	 */
	public static ConfigData from( ConfigData buildConfigData, DataFormat<?> remoteData, ConfigSchema schema ) throws ConfigValidationException {
		ConfigData remoteConfigData = ConfigData.from( remoteData, schema );
		if( buildConfigData == null ) {
			return remoteConfigData;
		}
		return overlay( buildConfigData, remoteConfigData, schema );
	}
	
	private static RemoteConfigData overlay( ConfigData build, ConfigData remote, ConfigSchema schema ) throws ConfigValidationException {
		DataFormat<?> combinedData = FormatFactory.MAP.newInstance();
		Map<ConfigAttributeSchema<?>, Slot> slots = new LinkedHashMap<>();
		for( ConfigAttributeSchema<?> attribute : schema.getAttributeSchemas() ) {
			Slot slot = overlay( attribute, build.slotFor( attribute ), remote.slotFor( attribute ) );
			slots.put( attribute, slot );
			if( slot.present ) {
				write( combinedData, attribute, slot );
			}
		}
		return new RemoteConfigData( combinedData, slots );
	}
	
	private static Slot overlay( ConfigAttributeSchema<?> attribute, Slot build, Slot remote ) throws ConfigValidationException {
		if( !remote.present ) {
			return build;
		}
		if( !build.present || attribute.getKind() == Kind.VALUE || attribute.getNestedSchema() == null ) {
			return remote;
		}
		if( attribute.getKind() == Kind.CONFIG ) {
			RemoteConfigData nested;
			try {
				nested = overlay( build.nested, remote.nested, attribute.getNestedSchema() );
			}
			catch( ConfigValidationException ex ) {
				throw ConfigData.nested( attribute.getAttributeName(), ex );
			}
			return new Slot( true, nested.getData(), nested, null );
		}
		if( attribute.getKeyFunction() == null ) {
			return remote;
		}
		List<Entry> entries = new ArrayList<>( build.entries );
		for( Entry remoteEntry : remote.entries ) {
			int index = indexOfKeys( entries, remoteEntry.keys );
			if( index >= 0 ) {
				entries.set( index, remoteEntry );
			}
			else {
				entries.add( remoteEntry );
			}
		}
		Slot combined = Slot.ofEntries( true, entries );
		// Size and similar constraints apply to the combined list as well.
		@SuppressWarnings("unchecked")
		ConfigAttributeSchema<Object> listAttribute = (ConfigAttributeSchema<Object>) attribute;
		listAttribute.validate( combined.value );
		return combined;
	}
	
	/**
	 * The position of the named entry with the same keys; unnamed entries never match.
	 */
	private static int indexOfKeys( List<Entry> entries, List<Object> keys ) {
		if( keys.size() == 1 && keys.get(0) == null ) {
			return -1;
		}
		for( int index = 0; index < entries.size(); index++ ) {
			if( entries.get(index).keys.equals( keys ) ) {
				return index;
			}
		}
		return -1;
	}
	
	private static void write( DataFormat<?> combinedData, ConfigAttributeSchema<?> attribute, Slot slot ) {
		String name = attribute.getAttributeName();
		if( attribute.getKind() == Kind.VALUE ) {
			combinedData.put( name, slot.value );
		}
		else if( attribute.getKind() == Kind.CONFIG ) {
			combinedData.putChildViaFormat( name, (DataFormat<?>) slot.value );
		}
		else {
			List<DataFormat<?>> items = new ArrayList<>();
			for( Object item : (Collection<?>) slot.value ) {
				items.add( (DataFormat<?>) item );
			}
			combinedData.putChildViaFormat( name, items );
		}
	}
}
