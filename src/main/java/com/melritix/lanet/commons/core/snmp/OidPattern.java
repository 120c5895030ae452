package com.melritix.lanet.commons.core.snmp;

/**
 * A base OID followed by exactly freeSubidentifiers wildcard positions. Longer or shorter OIDs
 * never match, and with 0 free positions only the base itself matches.
 */
public final class OidPattern {

    private final Oid base;
    private final int baseSize;
    private final int freeSubidentifiers;

    public OidPattern(Oid base, int freeSubidentifiers) {
        if (base == null) {
            throw new IllegalArgumentException("base is null");
        }
        if (freeSubidentifiers < 0) {
            throw new IllegalArgumentException("subidentifiers is negative");
        }

        this.base = base;
        this.baseSize = base.size();
        this.freeSubidentifiers = freeSubidentifiers;
    }

    public OidMatcher matcher(Oid oid) {
        if (oid == null) {
            throw new IllegalArgumentException("oid is null");
        }

        // Evaluated once when the matcher is built. Wildcard n is read at baseSize + n - 1, so a
        // base of size 5 with 2 free gives positions 5 and 6.
        final boolean matches = oid.startsWith(base) && oid.size() == baseSize + freeSubidentifiers;
        return new OidMatcher() {
            @Override
            public boolean matches() {
                return matches;
            }

            @Override
            public int get(int index) throws IllegalStateException {
                if (!matches) {
                    throw new IllegalStateException("oid does not match");
                }
                if (index < 1 || index > freeSubidentifiers) {
                    throw new IndexOutOfBoundsException(String.format("index %s not in range [%s, %s]", index, 1, freeSubidentifiers));
                }

                return oid.get(baseSize + index - 1);
            }
        };
    }

}
