/*
 * Builds the flat key/value settings map used to configure a JFR recording. generateSettings
 * starts from an optional jdk.jfr.Configuration and keeps only the settings whose event name is in
 * the ALLOWED set. It then writes caller-supplied per-event settings on top, keyed as
 * "event#setting". Because the caller's entries are written last, they replace any configuration
 * value with the same key. Caller entries are not checked against ALLOWED. The class holds no
 * mutable state; ALLOWED is an immutable set that every call only reads.
 */
package com.palantir.jfr.logger.impl;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.jfr.Configuration;

/**
 * Static-only helper: the class is final and its constructor is private, so it is never
 * instantiated or subclassed.
 */
final class SettingsUtil {

    /**
     * Event names, meaning the part of a setting key before the first '#', that may pass through
     * from a Configuration. Matching is an exact, case-sensitive set lookup, so
     * "jdk.CPULoad#enabled" is kept while a key for an event not listed here, such as
     * "jdk.FileRead#threshold", is dropped.
     */
    private static final Set<String> ALLOWED = ImmutableSet.of(
            "jdk.ThreadAllocationStatistics",
            "jdk.ClassLoadingStatistics",
            "jdk.ClassLoaderStatistics",

            "jdk.JavaThreadStatistics",
            "jdk.ThreadStart",
            "jdk.ThreadEnd",
            "jdk.ThreadSleep",
            "jdk.ThreadPark",
            "jdk.JavaMonitorEnter",
            "jdk.JavaMonitorWait",
            "jdk.JavaMonitorInflate",
            "jdk.SyncOnPrimitiveWrapper",
            "jdk.SyncOnValueBasedClass",
            "jdk.BiasedLockRevocation",
            "jdk.BiasedLockSelfRevocation",
            "jdk.BiasedLockClassRevocation",
            "jdk.ReservedStackActivation",
            "jdk.ClassLoad",
            "jdk.ClassDefine",
            "jdk.ClassRedefinition",
            "jdk.RedefineClasses",
            "jdk.RetransformClasses",
            "jdk.ClassUnload",
            "jdk.ExecutionSample",
            "jdk.NativeMethodSample",
            "jdk.SafepointBegin",
            "jdk.SafepointStateSynchronization",
            "jdk.SafepointWaitBlocked",
            "jdk.SafepointCleanup",
            "jdk.SafepointCleanupTask",
            "jdk.SafepointEnd",
            "jdk.ExecuteVMOperation",
            "jdk.Shutdown",
            "jdk.ThreadDump",
            "jdk.IntFlag",
            "jdk.UnsignedIntFlag",
            "jdk.LongFlag",
            "jdk.UnsignedLongFlag",
            "jdk.DoubleFlag",
            "jdk.BooleanFlag",
            "jdk.StringFlag",
            "jdk.IntFlagChanged",
            "jdk.UnsignedIntFlagChanged",
            "jdk.LongFlagChanged",
            "jdk.UnsignedLongFlagChanged",
            "jdk.DoubleFlagChanged",
            "jdk.BooleanFlagChanged",
            "jdk.StringFlagChanged",
            "jdk.ObjectCount",
            "jdk.GCConfiguration",
            "jdk.GCHeapConfiguration",
            "jdk.YoungGenerationConfiguration",
            "jdk.GCTLABConfiguration",
            "jdk.GCSurvivorConfiguration",
            "jdk.ObjectCountAfterGC",
            "jdk.GCHeapSummary",
            "jdk.GCLocker",
            "jdk.PSHeapSummary",
            "jdk.G1HeapSummary",
            "jdk.MetaspaceSummary",
            "jdk.MetaspaceGCThreshold",
            "jdk.MetaspaceAllocationFailure",
            "jdk.MetaspaceOOM",
            "jdk.MetaspaceChunkFreeListSummary",
            "jdk.GarbageCollection",
            "jdk.SystemGC",
            "jdk.ParallelOldGarbageCollection",
            "jdk.YoungGarbageCollection",
            "jdk.OldGarbageCollection",
            "jdk.G1GarbageCollection",
            "jdk.GCPhasePause",
            "jdk.GCPhasePauseLevel1",
            "jdk.GCPhasePauseLevel2",
            "jdk.GCPhasePauseLevel3",
            "jdk.GCPhasePauseLevel4",
            "jdk.GCPhaseConcurrent",
            "jdk.GCPhaseConcurrentLevel1",
            "jdk.GCPhaseConcurrentLevel2",
            "jdk.GCReferenceStatistics",
            "jdk.PromotionFailed",
            "jdk.EvacuationFailed",
            "jdk.EvacuationInformation",
            "jdk.G1MMU",
            "jdk.G1EvacuationYoungStatistics",
            "jdk.G1EvacuationOldStatistics",
            "jdk.GCPhaseParallel",
            "jdk.G1BasicIHOP",
            "jdk.G1AdaptiveIHOP",
            "jdk.PromoteObjectInNewPLAB",
            "jdk.PromoteObjectOutsidePLAB",
            "jdk.ConcurrentModeFailure",
            "jdk.AllocationRequiringGC",
            "jdk.TenuringDistribution",
            "jdk.G1HeapRegionInformation",
            "jdk.G1HeapRegionTypeChange",
            "jdk.OldObjectSample",
            "jdk.CompilerConfiguration",
            "jdk.CompilerStatistics",
            "jdk.Compilation",
            "jdk.CompilerPhase",
            "jdk.CompilationFailure",
            "jdk.CompilerInlining",
            "jdk.CodeSweeperConfiguration",
            "jdk.CodeSweeperStatistics",
            "jdk.SweepCodeCache",
            "jdk.CodeCacheConfiguration",
            "jdk.CodeCacheStatistics",
            "jdk.CodeCacheFull",
            "jdk.Deoptimization",
            "jdk.OSInformation",
            "jdk.CPUInformation",
            "jdk.ThreadContextSwitchRate",
            "jdk.CPULoad",
            "jdk.ThreadCPULoad",
            "jdk.CPUTimeStampCounter",
            "jdk.PhysicalMemory",
            "jdk.ObjectAllocationInNewTLAB",
            "jdk.ObjectAllocationOutsideTLAB",
            "jdk.ObjectAllocationSample",
            "jdk.NativeLibrary",
            "jdk.ModuleRequire",
            "jdk.ModuleExport",
            "jdk.TLSHandshake",
            "jdk.X509Validation",
            "jdk.X509Certificate",
            "jdk.ExceptionStatistics",
            "jdk.ActiveRecording",
            "jdk.ActiveSetting",
            "jdk.DataLoss",
            "jdk.DumpReason",
            "jdk.ZAllocationStall",
            "jdk.ZPageAllocation",
            "jdk.ZRelocationSet",
            "jdk.ZRelocationSetGroup",
            "jdk.ZThreadPhase",
            "jdk.ZStatisticsCounter",
            "jdk.ZStatisticsSampler",
            "jdk.ZUncommit",
            "jdk.ZUnmap",
            "jdk.ShenandoahHeapRegionStateChange",
            "jdk.ShenandoahHeapRegionInformation",
            "jdk.ContainerCPUThrottling",
            "jdk.ContainerCPUUsage",
            "jdk.ContainerConfiguration",
            "jdk.ContainerIOUsage",
            "jdk.ContainerMemoryUsage",
            "jdk.DirectBufferStatistics",
            "jdk.FinalizerStatistics",
            "jdk.StringTableStatistics",
            "jdk.ContinuationFreeze",
            "jdk.ContinuationFreezeFast",
            "jdk.ContinuationFreezeSlow",
            "jdk.ContinuationThaw",
            "jdk.ContinuationThawFast",
            "jdk.ContinuationThawSlow",
            "jdk.Flush",
            "jdk.GCCPUTime",
            "jdk.GCHeapMemoryPoolUsage",
            "jdk.GCHeapMemoryUsage",
            "jdk.HeapDump",
            "jdk.JITRestart",
            "jdk.JavaAgent",
            "jdk.NativeAgent",
            "jdk.NativeMemoryUsage",
            "jdk.NativeMemoryUsageTotal",
            "jdk.ResidentSetSize",
            "jdk.SecurityProviderService",
            "jdk.SymbolTableStatistics",
            "jdk.VirtualThreadEnd",
            "jdk.VirtualThreadPinned",
            "jdk.VirtualThreadStart",
            "jdk.VirtualizationInformation",
            "jdk.ZOldGarbageCollection",
            "jdk.ZYoungGarbageCollection"
    );

    /**
     * Empty private constructor, present only to block instantiation.
     */
    private SettingsUtil() {

    }

    /**
     * Returns a new HashMap on each call. The outer keys of additionalEvents are event names and
     * the inner maps go from setting name to value. If confOpt is empty, only additionalEvents
     * contributes. If additionalEvents is also empty, the result is an empty map.
     */
    static Map<String, String> generateSettings(
            Optional<Configuration> confOpt, Map<String, Map<String, String>> additionalEvents) {
        Map<String, String> settings = new HashMap<>();
        // Configuration settings are filtered first and then copied in with putAll. When confOpt
        // is empty the chain does nothing, and settings stays empty until the loop below.
        confOpt
                .map(Configuration::getSettings)
                .map(SettingsUtil::filterAllowed)
                .ifPresent(settings::putAll);
        // This loop must run after the configuration merge so that caller-supplied values win on
        // key collisions.
        for (Map.Entry<String, Map<String, String>> event : additionalEvents.entrySet()) {
            for (Map.Entry<String, String> eventConfig : event.getValue().entrySet()) {
                // Joins the event and setting names into the same "event#setting" form used by
                // Configuration keys. For example, {"jdk.ThreadPark": {"threshold": "20 ms"}}
                // becomes "jdk.ThreadPark#threshold" -> "20 ms". A later put with the same key
                // overwrites the earlier one.
                settings.put(event.getKey() + "#" + eventConfig.getKey(), eventConfig.getValue());
            }
        }
        // The map is not wrapped or copied, so the caller receives a mutable map it alone holds.
        return settings;
    }

    // Setting keys have the form "<event>#<setting>"; keep only those whose event is allowed.
    private static Map<String, String> filterAllowed(Map<String, String> settings) {
        // Keys without '#' are removed by the first filter. Because of that, indexOf in the second
        // filter never returns -1, and substring never throws. The substring runs up to the first
        // '#', so "jdk.ThreadPark#threshold" is looked up as "jdk.ThreadPark". Keys reach toMap
        // from a map's entry set, so they are already unique, and toMap's duplicate-key failure
        // cannot occur here.
        return settings.entrySet().stream()
                .filter(kv -> kv.getKey().contains("#"))
                .filter(kv -> ALLOWED.contains(kv.getKey().substring(0, kv.getKey().indexOf("#"))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
