// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.monitor;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import java.util.function.Supplier;

/** Registers metrics in the shared Dropwizard metric registry named {@value #REGISTRY_NAME}. */
public final class MonitorRegistries {

	static final String REGISTRY_NAME = "authzStore";

	/** Registers the metric under the name, replacing any metric already there. */
	public static void register(final String name, final Metric metric) {
		MetricRegistry registry = SharedMetricRegistries.getOrCreate(REGISTRY_NAME);
		registry.remove(name);
		registry.register(name, metric);
	}

	/** Registers a gauge of the entry count that the supplier gives. */
	public static void registerEntryCountGauge(final String name, final Supplier<Integer> entryCount) {
		register(name, (Gauge<Integer>) entryCount::get);
	}

	private MonitorRegistries() {
	}
}
