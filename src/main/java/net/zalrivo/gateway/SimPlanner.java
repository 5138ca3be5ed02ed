/*
 * Chooses which SIM slot sends the next message while respecting per-slot limits, and reports when
 * none can. Both maps may be null or missing slots; missing counts read as 0, so the slot is
 * treated as unused and unlimited. allAtLimit() simply asks pick() for a slot.
 */
package net.zalrivo.gateway;

import java.util.Map;

final class SimPlanner {

    private SimPlanner() {
    }

    /**
     * When not balanced, there is no fallback: if the preferred slot, or the first slot when the
     * preferred one is unavailable, is at its limit, the result is null. When balanced, the
     * least-used slot under its limit wins, and ties go to the lower slot number; with used counts
     * {1:5, 2:3}, slot 2 is chosen.
     */
    static Integer pick(
            int[] availableSims,
            boolean balanced,
            int preferredSim,
            Map<Integer, Integer> limitBySim,
            Map<Integer, Integer> usedBySim) {
        if (availableSims == null || availableSims.length == 0) return null;

        if (!balanced) {
            int chosen = contains(availableSims, preferredSim)
                    ? preferredSim
                    : availableSims[0];
            return canSend(chosen, limitBySim, usedBySim) ? chosen : null;
        }

        Integer best = null;
        int lowest = Integer.MAX_VALUE;
        for (int slot : availableSims) {
            if (!canSend(slot, limitBySim, usedBySim)) continue;
            int used = get(usedBySim, slot);
            if (used < lowest || (used == lowest && best != null && slot < best)) {
                lowest = used;
                best = slot;
            }
        }
        return best;
    }

    /**
     * A null or empty list gives false, so having no SIMs is not reported as all of them being at
     * their limit.
     */
    static boolean allAtLimit(
            int[] availableSims,
            boolean balanced,
            int preferredSim,
            Map<Integer, Integer> limitBySim,
            Map<Integer, Integer> usedBySim) {
        return availableSims != null
                && availableSims.length > 0
                && pick(availableSims, balanced, preferredSim, limitBySim, usedBySim) == null;
    }

    /**
     * A limit of 0 or less, or no limit entry at all, means the slot can always send.
     */
    static boolean canSend(
            int slot,
            Map<Integer, Integer> limitBySim,
            Map<Integer, Integer> usedBySim) {
        int limit = get(limitBySim, slot);
        return limit <= 0 || get(usedBySim, slot) < limit;
    }

    private static int get(Map<Integer, Integer> values, int slot) {
        if (values == null) return 0;
        Integer value = values.get(slot);
        return value != null ? value : 0;
    }

    private static boolean contains(int[] values, int expected) {
        for (int value : values) if (value == expected) return true;
        return false;
    }
}
