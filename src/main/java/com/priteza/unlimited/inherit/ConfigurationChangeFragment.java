package com.priteza.unlimited.inherit;

/**
 * Marker interface for fragments that handle configuration changes themselves.
 */
public interface ConfigurationChangeFragment
{
}
