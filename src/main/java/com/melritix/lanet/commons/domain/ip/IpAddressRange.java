/*
 * Models an immutable set of IP addresses in one of five shapes: a single address, a subnet given
 * by address and mask length, a start-to-end span, a span widened to whole subnets by a mask, or a
 * base address plus a wildcard whose set bits may vary. The private constructors fill valueRange,
 * an optional subnetRange, maskBits, wildcardAddress and a cached hash. Queries such as isRange,
 * contains, isValueInRange, compareTo and format then branch on which of subnetRange and
 * wildcardAddress is set. Wildcard ranges are expanded lazily into subnet blocks by
 * asContiguousRanges, which iterator walks for IPv4 and asGuavaIpv4AddressRanges mirrors as Guava
 * ranges.
 */
package com.melritix.lanet.commons.domain.ip;

import com.google.common.collect.Range;
import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.lang.ValueRangeImpl;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
@SuppressWarnings("ALL")
public class IpAddressRange
   implements ValueRange<IpAddress>, Iterable<IpAddress>, Serializable {

   /**
    * Selects which parser parse uses; IPV4_AND_IPV6 tries IPv4 first and falls back to IPv6.
    */
   public enum ParseType {
      IPV4,
      IPV6,
      IPV4_AND_IPV6
   }

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * The span of addresses. For a subnet it runs from the address after the network address to the
    * broadcast address; for a wildcard range it holds only the base address.
    */
   private final ValueRangeImpl<IpAddress> valueRange;
   /**
    * Non-null only when a mask shorter than the address length was given. It runs from the network
    * address of the start to the broadcast address of the end, and hasMask, containment and
    * comparison all key off it.
    */
   private final ValueRangeImpl<IpAddress> subnetRange;
   /**
    * True only for a masked start-end range whose start and end fall in different subnets.
    */
   private final boolean isRangeWithMask;
   /**
    * For forms built without a mask this holds the address's full bit length, such as 32 for IPv4.
    */
   private final short maskBits;
   /**
    * Computed once at the end of each constructor, which is possible because every field is final.
    */
   private final int hashCode;
   /**
    * Set only by the wildcard constructor. Its set bits mark positions that may differ from the
    * base address.
    */
   private final IpAddress wildcardAddress;

   /**
    * Single-address form: there is no subnet range or wildcard, and the mask is the full address
    * length.
    */
   private IpAddressRange(IpAddress address) {
      ValidationUtils.checkNull(address);
      this.valueRange = new ValueRangeImpl(address);
      this.subnetRange = null;
      this.isRangeWithMask = false;
      this.maskBits = address.getMaxBits();
      this.wildcardAddress = null;
      this.hashCode = generateHashCode();
   }

   private IpAddressRange(IpAddress address, short maskBits) {
      ValidationUtils.checkNull(address);
      int maxMaskBits = address.getMaxBits();
      if (maskBits < 0 || maskBits > maxMaskBits) {
         throw new IllegalArgumentException("maskBits is not a valid value");
      }
      this.maskBits = maskBits;
      // A full-length mask covers exactly one address, so the result matches the single-address
      // form.
      if (maskBits == maxMaskBits) {
         this.valueRange = new ValueRangeImpl(address);
         this.subnetRange = null;
      } else {
         IpAddress maskedValue = getMaskedAddress(address, maskBits);
         IpAddress minValue = getMaskedAddressMinValue(address, maskBits);
         IpAddress maxValue = getMaskedAddressMaxValue(address, maskBits);
         this.valueRange = new ValueRangeImpl(minValue, maxValue);
         this.subnetRange =
            new ValueRangeImpl(maskedValue, maxValue);
      }
      this.isRangeWithMask = false;
      this.wildcardAddress = null;
      this.hashCode = generateHashCode();
   }

   /**
    * Plain span; a null end yields a single address. Mixing IPv4 and IPv6, or passing start > end,
    * throws IllegalArgumentException.
    */
   private IpAddressRange(IpAddress start, IpAddress end) {
      ValidationUtils.checkNull(start);
      this.subnetRange = null;
      this.maskBits = start.getMaxBits();
      if (end != null) {
         if (!start.getClass().equals(end.getClass())) {
            throw new IllegalArgumentException("start and end are not of the same types");
         }
         if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException("The specified start value of the range is " +
                                                  "greater than the end value.");
         }
         this.valueRange = new ValueRangeImpl(start, end);
      } else {
         this.valueRange = new ValueRangeImpl(start);
      }
      this.isRangeWithMask = false;
      this.wildcardAddress = null;
      this.hashCode = generateHashCode();
   }

   /**
    * newIpWildcardInstance reaches this constructor by passing null as the third argument, which
    * gives it a signature distinct from the two-address constructor. The base is kept as a
    * one-address valueRange.
    */
   private IpAddressRange(IpAddress baseAddress, IpAddress wildcardAddress, Object marker) {
      ValidationUtils.checkNull(baseAddress);
      ValidationUtils.checkNull(wildcardAddress);
      if (!baseAddress.getClass().equals(wildcardAddress.getClass())) {
         throw new IllegalArgumentException("start and end are not of the same types");
      }
      this.valueRange = new ValueRangeImpl(baseAddress);
      this.wildcardAddress = wildcardAddress;
      this.isRangeWithMask = false;
      this.maskBits = baseAddress.getMaxBits();
      this.subnetRange = null;
      this.hashCode = generateHashCode();
   }

   /**
    * Masked span: each end is widened to its whole subnet.
    */
   private IpAddressRange(IpAddress start, IpAddress end, short maskBits) {
      ValidationUtils.checkNull(start);
      int maxMaskBits = start.getMaxBits();
      if (maskBits < 0 || maskBits > maxMaskBits) {
         throw new IllegalArgumentException("maskBits is not a valid value");
      }
      this.maskBits = maskBits;

      if (end != null) {
         if (!start.getClass().equals(end.getClass())) {
            throw new IllegalArgumentException("start and end are not of the same types");
         }
         if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException("The specified start value of the range is " +
                                                  "greater than the end value.");
         }
         if (maskBits == maxMaskBits) {
            // full-length mask, so there is no separate subnet range
            this.subnetRange = null;
            // With a full mask the min and max helpers return start and end unchanged, so
            // valueRange is simply start–end.
            IpAddress minValue = getMaskedAddressMinValue(start, maskBits);
            IpAddress maxValue = getMaskedAddressMaxValue(end, maskBits);
            this.valueRange = new ValueRangeImpl(minValue, maxValue);
            this.isRangeWithMask = false;
         } else {
            IpAddress maskedValue = getMaskedAddress(start, maskBits);
            IpAddress endMaskedValue = getMaskedAddress(end, maskBits);
            IpAddress minValue = getMaskedAddressMinValue(start, maskBits);
            IpAddress maxValue = getMaskedAddressMaxValue(end, maskBits);
            this.valueRange = new ValueRangeImpl(minValue, maxValue);
            this.subnetRange =
               new ValueRangeImpl(maskedValue, maxValue);
            this.isRangeWithMask = !maskedValue.equals(endMaskedValue);
         }
      } else {
         // With no end this builds the same fields as the subnet constructor.
         if (maskBits == maxMaskBits) {
            // full-length mask, so there is no separate subnet range
            this.subnetRange = null;
            this.valueRange = new ValueRangeImpl(start);
         } else {
            IpAddress maskedValue = getMaskedAddress(start, maskBits);
            IpAddress minValue = getMaskedAddressMinValue(start, maskBits);
            IpAddress maxValue = getMaskedAddressMaxValue(start, maskBits);
            this.valueRange = new ValueRangeImpl(minValue, maxValue);
            this.subnetRange =
               new ValueRangeImpl(maskedValue, maxValue);
         }
         this.isRangeWithMask = false;
      }
      this.wildcardAddress = null;
      this.hashCode = generateHashCode();
   }

   public static IpAddressRange newIpAddressInstance(IpAddress address) {
      return new IpAddressRange(address);
   }

   public static IpAddressRange newIpSubnetInstance(IpAddress address, short maskBits) {
      return new IpAddressRange(address, maskBits);
   }

   public static IpAddressRange newIpRangeInstance(IpAddress start, IpAddress end) {
      return new IpAddressRange(start, end);
   }

   public static IpAddressRange newIpWildcardInstance(IpAddress baseAddress,
                                                      IpAddress wildcardAddress) {
      return new IpAddressRange(baseAddress, wildcardAddress, null);
   }

   public static IpAddressRange newIpRangeWithMaskInstance(IpAddress start, IpAddress end,
                                                           short maskBits) {
      return new IpAddressRange(start, end, maskBits);
   }

   /**
    * A subnet also counts as not single, because its valueRange spans several addresses.
    */
   public boolean isSingleAddress() {
      return !valueRange.isRange() && wildcardAddress == null;
   }

   /**
    * && binds tighter than ||, so this is true for an unmasked span or for a masked span crossing
    * subnets, never for a plain subnet.
    */
   public boolean isAddressRange() {
      return valueRange.isRange() && !hasMask() || isRangeWithMask;
   }

   public boolean isWildcardAddress() {
      return wildcardAddress != null;
   }

   /**
    * Decided by the class of the stored start address alone.
    */
   public boolean isIpv4AddressRange() {
      return valueRange.getStart() instanceof Ipv4Address;
   }

   /**
    * Yields each address of each contiguous range in turn. Ranges are fetched lazily, so a
    * wildcard that expands into many blocks is never materialised.
    */
   @Override
   public Iterator<IpAddress> iterator() {
      return new AbstractIterator<IpAddress>() {
         private final Iterator<IpAddressRange> rangeIter = asContiguousRanges().iterator();
         private Iterator<? extends IpAddress> addressIter = CollectionUtils.emptyIterator();

         @Override
         protected ImmutableSingleton<IpAddress> fetchNext() {
            // Loops until some range yields an address, and returns null rather than a wrapped
            // address once no range is left.
            while (!addressIter.hasNext()) {
               if (!rangeIter.hasNext()) {
                  return null;
               }
               IpAddressRange range = rangeIter.next();
               IpAddress from = range.getStart();
               IpAddress to = range.getEnd();

               if (from instanceof Ipv4Address && to instanceof Ipv4Address) {
                  addressIter = IpUtils.ipv4AddressIterator((Ipv4Address) from, (Ipv4Address) to);
               } else {
                  // A non-IPv4 range leaves addressIter empty, so the loop moves to the next range
                  // and no IPv6 addresses are produced.
                  LOGGER.error("ipv6 range is not currently implemented; ignoring");
               }
            }
            return new ImmutableSingleton<>(addressIter.next());
         }
      };
   }

   /**
    * Splits a wildcard range into subnet blocks. Every other form is returned as a one-element
    * list holding this range.
    */
   public List<IpAddressRange> asContiguousRanges() {
      if (wildcardAddress == null) {
         return Arrays.asList(this);
      }

      // Number of bits in the trailing contiguous range
      int rangeBitCount = wildcardAddress.getNumberOfTrailingOnes();

      // The mask is the length of the address, minus the number of bits in the range
      final short rangeMaskBits = (short) (wildcardAddress.getMaxBits() - rangeBitCount);

      // Skipping the first rangeBitCount entries treats them as the trailing run of ones, which
      // holds when getBitPositions lists positions lowest first.
      List<Integer> wildcardBits = new ArrayList<>(wildcardAddress.getBitPositions());

      // The trailing contiguous wildcard bits are covered by each subnet;
      // the remaining wildcard bits are enumerated to give the distinct ranges
      final List<Integer> freeBits =
         wildcardBits.stream().skip(rangeBitCount).collect(Collectors.toList());
      // The base with every wildcard bit cleared is the first address of block zero; each block
      // then sets a subset of the free bits.
      final IpAddress baseAddressWithoutWildcardBits =
         valueRange.getStart().clearBits(wildcardBits);

      // There are 2^n blocks for n free bits. From 31 free bits on, 1 << n would overflow into a
      // negative or wrong int, so the size is capped at Integer.MAX_VALUE.
      final int reportedSize = (freeBits.size() >= 31) ? Integer.MAX_VALUE : 1 << freeBits.size();

      return new AbstractList<IpAddressRange>() {
         @Override
         public IpAddressRange get(int index) {
            int freeBitMap = index;
            List<Integer> positions = new ArrayList<>(Integer.bitCount(freeBitMap));
            int i = 0;
            for (; freeBitMap != 0; freeBitMap >>>= 1) {
               if ((freeBitMap & 1) != 0) {
                  positions.add(freeBits.get(i));
               }
               ++i;
            }
            IpAddress baseAddress = baseAddressWithoutWildcardBits.setBits(positions);
            // When the wildcard has no trailing ones, rangeMaskBits equals the full length and
            // each block is a single address.
            return IpAddressRange.newIpSubnetInstance(baseAddress, rangeMaskBits);
         }

         @Override
         public int size() {
            return reportedSize;
         }
      };
   }

   /**
    * Guava counterpart of asContiguousRanges. A non-IPv4 range gives an empty list.
    */
   public List<Range<Ipv4Address>> asGuavaIpv4AddressRanges() {
      if (!isIpv4AddressRange()) {
         return Arrays.asList();
      }

      if (wildcardAddress == null) {
         Ipv4Address start = (Ipv4Address) valueRange.getStart();
         Ipv4Address end = (Ipv4Address) valueRange.getEnd();
         // For a subnet this starts at valueRange's start, the address after the network address,
         // whereas wildcard blocks below start at their first address.
         return Arrays.asList(Range.closed(start, end));
      }

      // Number of bits in the trailing contiguous range
      int rangeBitCount = wildcardAddress.getNumberOfTrailingOnes();

      // The mask is the length of the address, minus the number of bits in the range
      final short rangeMaskBits = (short) (wildcardAddress.getMaxBits() - rangeBitCount);

      List<Integer> wildcardBits = new ArrayList<>(wildcardAddress.getBitPositions());

      // The trailing contiguous wildcard bits are covered by each subnet;
      // the remaining wildcard bits are enumerated to give the distinct ranges
      final List<Integer> freeBits =
         wildcardBits.stream().skip(rangeBitCount).collect(Collectors.toList());
      final IpAddress baseAddressWithoutWildcardBits =
         valueRange.getStart().clearBits(wildcardBits);

      final int reportedSize = (freeBits.size() >= 31) ? Integer.MAX_VALUE : 1 << freeBits.size();

      return new AbstractList<Range<Ipv4Address>>() {
         @Override
         public Range<Ipv4Address> get(int index) {
            int freeBitMap = index;
            List<Integer> positions = new ArrayList<>(Integer.bitCount(freeBitMap));
            int i = 0;
            for (; freeBitMap != 0; freeBitMap >>>= 1) {
               if ((freeBitMap & 1) != 0) {
                  positions.add(freeBits.get(i));
               }
               ++i;
            }
            Ipv4Address start = (Ipv4Address) baseAddressWithoutWildcardBits.setBits(positions);
            // The block's end is its broadcast address under the block mask, so the closed range
            // spans the whole block.
            Ipv4Address end = (Ipv4Address) getMaskedAddressMaxValue(start, rangeMaskBits);
            return Range.closed(start, end);
         }

         @Override
         public int size() {
            return reportedSize;
         }
      };
   }

   public short getMaskBits() {
      return this.maskBits;
   }

   public boolean hasMask() {
      return this.subnetRange != null;
   }

   /**
    * True for an address/mask instance, or for a masked span whose ends share one subnet.
    */
   public boolean isSubnet() {
      return hasMask() && !isRangeWithMask;
   }

   public IpAddress.IpAddressVersion getIpVersion() {
      return getStart().getVersion();
   }

   /**
    * A lone subnet reports false here, although it holds many addresses; format relies on this to
    * print it as address/bits.
    */
   @Override
   public boolean isRange() {
      if (hasMask()) {
         return this.isRangeWithMask;
      }
      if (wildcardAddress != null) {
         return true;
      }
      return valueRange.isRange();
   }

   @Override
   public IpAddress getStart() {
      if (subnetRange != null) {
         return subnetRange.getStart();
      } else {
         return getValidStart();
      }
   }

   /**
    * The first address in valueRange, which for a subnet is the network address plus one.
    */
   public IpAddress getValidStart() {
      return valueRange.getStart();
   }

   @Override
   public IpAddress getEnd() {
      return valueRange.getEnd();
   }

   @Override
   public IpAddress getValue() {
      return getStart();
   }

   public IpAddress getWildcardAddress() {
      return wildcardAddress;
   }

   /**
    * The arithmetic right shift copies the sign bit, so mask 24 gives MIN_VALUE >> 23 = 0xFFFFFF00
    * and mask 32 gives 0xFFFFFFFF. Mask 0 is handled apart because a shift of -1 would act as a
    * shift of 31.
    */
   private static int getIpv4MaskValue(short maskBits) {
      if (maskBits == 0) {
         return 0;
      }
      return Integer.MIN_VALUE >> (maskBits - 1);
   }

   /**
    * Sets bits 127 down to 128 - maskBits of a zero value; the result is always non-negative.
    */
   private static BigInteger getIpv6MaskBigInteger(short maskBits) {
      byte[] maskValueBytes = new byte[16];
      BigInteger maskBigInteger = new BigInteger(maskValueBytes);
      for (int i = 0, j = 128; i < maskBits; i++) {
         maskBigInteger = maskBigInteger.setBit(--j);
      }
      return maskBigInteger;
   }

   /**
    * Right-aligns a BigInteger byte form to byteLength bytes. Shorter input is left-padded with
    * zeros, longer input keeps its last bytes (dropping a leading sign byte), and an exact fit is
    * returned as the same array.
    */
   private static byte[] normalizeByteArray(byte[] byteArray, int byteLength) {
      if (byteArray.length < byteLength) {
         byte[] ipValueBytes = new byte[byteLength];
         for (int i = byteArray.length - 1, j = byteLength; i >= 0; i--) {
            ipValueBytes[--j] = byteArray[i];
         }
         return ipValueBytes;
      } else if (byteArray.length > byteLength) {
         return Arrays.copyOfRange(byteArray, byteArray.length - byteLength, byteArray.length);
      } else {
         return byteArray;
      }
   }

   public static IpAddress getMaskedAddress(IpAddress address, short maskBits) {
      if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
         Ipv4Address ipv4Address = (Ipv4Address) address;
         int ipv4Mask = getIpv4MaskValue(maskBits);
         return new Ipv4Address(ipv4Address.getValue() & ipv4Mask);
      } else if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
         Ipv6Address ipv6Address = (Ipv6Address) address;
         // The BigInteger constructor reads the bytes as signed two's complement, so an address
         // with its top bit set starts out negative. ANDing with the non-negative mask makes it
         // non-negative again, which can yield 17 bytes that normalizeByteArray trims.
         BigInteger ipv6AddressBigInteger = new BigInteger(ipv6Address.getValue());
         BigInteger maskBigInteger = getIpv6MaskBigInteger(maskBits);
         ipv6AddressBigInteger = ipv6AddressBigInteger.and(maskBigInteger);
         byte[] ipv6ValueArray = ipv6AddressBigInteger.toByteArray();
         return new Ipv6Address(normalizeByteArray(ipv6ValueArray, 16));
      } else {
         throw new IllegalArgumentException("The IP version in address type is not currently " +
                                               "supported");
      }
   }

   public static IpAddress getMaskedAddressMinValue(IpAddress address, short maskBits) {
      if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
         Ipv4Address ipv4Address = (Ipv4Address) address;
         int ipv4Mask = getIpv4MaskValue(maskBits);
         if (maskBits == address.getMaxBits() || maskBits == 0) {
            return new Ipv4Address(ipv4Address.getValue() & ipv4Mask);
         } else {
            return new Ipv4Address((ipv4Address.getValue() & ipv4Mask) + 1);
         }
      } else if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
         Ipv6Address ipv6Address = (Ipv6Address) address;
         BigInteger ipv6AddressBigInteger = new BigInteger(ipv6Address.getValue());
         BigInteger maskBigInteger = getIpv6MaskBigInteger(maskBits);
         // Unlike the IPv4 branch, only a full mask skips the +1, so a zero IPv6 mask gives ::1.
         if (maskBits == address.getMaxBits()) {
            ipv6AddressBigInteger = ipv6AddressBigInteger.and(maskBigInteger);
         } else {
            ipv6AddressBigInteger = ipv6AddressBigInteger.and(maskBigInteger).add(BigInteger.ONE);
         }

         byte[] ipv6ValueArray = ipv6AddressBigInteger.toByteArray();
         return new Ipv6Address(normalizeByteArray(ipv6ValueArray, 16));
      } else {
         throw new IllegalArgumentException("The IP version in address type is not currently " +
                                               "supported");
      }
   }

   public static IpAddress getMaskedAddressMaxValue(IpAddress address, short maskBits) {
      if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV4)) {
         Ipv4Address ipv4Address = (Ipv4Address) address;
         int ipv4Mask = getIpv4MaskValue(maskBits);
         return new Ipv4Address((ipv4Address.getValue() & ipv4Mask) | (~ipv4Mask));
      } else if (address.getVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
         Ipv6Address ipv6Address = (Ipv6Address) address;
         BigInteger ipv6AddressBigInteger = new BigInteger(ipv6Address.getValue());
         BigInteger maskBigInteger = getIpv6MaskBigInteger(maskBits);
         // The not of a non-negative mask is negative, so the result is always negative, with ones
         // above bit 127. toByteArray therefore drops leading 0xFF bytes or adds a 0xFF sign byte,
         // and the branches below restore 16 bytes.
         ipv6AddressBigInteger = ipv6AddressBigInteger.and(maskBigInteger).or(maskBigInteger.not());
         byte[] ipv6ValueArray = ipv6AddressBigInteger.toByteArray();
         if (ipv6ValueArray.length < 16) {
            byte[] ipv6ValueBytes = new byte[16];
            // An all-ones address, as for ffff::/16, encodes as the single byte 0xFF and is
            // widened back to sixteen 0xFF bytes.
            if (ipv6ValueArray.length == 1 && ipv6ValueArray[0] == -1) {
               for (int i = 0; i < 16; i++) {
                  ipv6ValueBytes[i] = (byte) 0xff;
               }
            } else {
               int pad = 16 - ipv6ValueArray.length;
               Arrays.fill(ipv6ValueBytes, 0, pad, ipv6ValueArray[0] < 0 ? (byte) 0xff : (byte) 0);
               System.arraycopy(ipv6ValueArray, 0, ipv6ValueBytes, pad, ipv6ValueArray.length);
            }
            return new Ipv6Address(ipv6ValueBytes);
         } else if (ipv6ValueArray.length > 16) {
            byte[] ipv6ValueBytes = Arrays.copyOfRange(ipv6ValueArray, ipv6ValueArray.length - 16,
                                                       ipv6ValueArray.length);
            return new Ipv6Address(ipv6ValueBytes);
         } else {
            return new Ipv6Address(ipv6ValueArray);
         }
      } else {
         throw new IllegalArgumentException("The IP version in address type is not currently " +
                                               "supported");
      }
   }

   @Override
   public boolean contains(IpAddress value) {
      return isValueInRange(value);
   }

   /**
    * A wildcard range never contains another range here, and a null argument gives false. Any
    * other ValueRange type throws IllegalArgumentException.
    */
   public boolean contains(ValueRange<IpAddress> otherRange) {
      if (this.wildcardAddress != null) {
         return false;
      }

      if (otherRange != null) {
         if (otherRange instanceof IpAddressRange) {
            IpAddressRange otherIpRange = (IpAddressRange) otherRange;
            // Only masked spans crossing subnets are rewritten as plain start–end spans. A plain
            // subnet argument is passed on as it is.
            if (otherIpRange.hasMask() && otherIpRange.isRange()) {
               //temporarily turn it into ip range to be able to do the comparisons
               otherIpRange = newIpRangeInstance(otherIpRange.getStart(), otherIpRange.getEnd());
            }
            if (hasMask()) {
               return subnetRange.contains(otherIpRange);
            } else {
               return valueRange.contains(otherIpRange);
            }
         } else {
            throw new IllegalArgumentException("otherRange is not of a comparable type");
         }
      }
      return false;
   }

   public boolean overlaps(ValueRange<IpAddress> otherRange) {
      if (this.wildcardAddress != null) {
         return false;
      }

      if (otherRange != null) {
         if (otherRange instanceof IpAddressRange) {
            IpAddressRange otherIpRange = (IpAddressRange) otherRange;
            // Unlike contains, every masked argument, including a plain subnet, is rewritten as a
            // plain span first.
            if (otherIpRange.hasMask()) {
               //temporarily turn it into ip range to be able to do the comparisons
               otherIpRange = newIpRangeInstance(otherIpRange.getStart(), otherIpRange.getEnd());
            }
            if (hasMask()) {
               return subnetRange.overlaps(otherIpRange);
            } else {
               return valueRange.overlaps(otherIpRange);
            }
         } else {
            throw new IllegalArgumentException("otherRange is not of a comparable type");
         }
      }
      return false;
   }

   /**
    * A null value is never in range. Masked forms test against the network-to-broadcast span, so
    * the network address itself is inside.
    */
   @Override
   public boolean isValueInRange(IpAddress value) {
      if (value != null) {
         if (hasMask()) {
            return subnetRange.isValueInRange(value);
         } else if (wildcardAddress == null) {
            return valueRange.isValueInRange(value);
         } else {
            return isValueInRangeViaWildCard(value);
         }
      }
      return false;
   }

   /**
    * The wildcard's IPv4 compatibility picks the comparison; an address of the other family never
    * matches.
    */
   private boolean isValueInRangeViaWildCard(IpAddress ipAddress) {
      if (wildcardAddress.isIpv4Compatible()) {
         if (ipAddress.isIpv4Compatible()) {
            return isMatch(ipAddress.getIpv4Address().getValue(),
                           valueRange.getValue().getIpv4Address().getValue(),
                           wildcardAddress.getIpv4Address().getValue());
         } else {
            return false;
         }
      } else {
         if (ipAddress instanceof Ipv6Address) {
            return isMatch(((Ipv6Address) ipAddress).getValue(),
                           ((Ipv6Address) valueRange.getValue()).getValue(),
                           ((Ipv6Address) wildcardAddress).getValue());
         } else {
            return false;
         }
      }
   }

   public static boolean isMatch(int addressToEvaluateValue, int baseAddress, int wildcard) {
      int andResult = addressToEvaluateValue & ~wildcard;
      return (baseAddress == andResult);
   }

   /**
    * Byte-array form of the same test. BitSet.valueOf numbers bits from byte 0 upward, and since
    * all three arrays go through it alike, positions line up. Flipping the wildcard's bits up to
    * its size() gives the bits that must match the base.
    */
   public static boolean isMatch(byte[] addressToEvaluateValue, byte[] baseAddress,
                                 byte[] wildcard) {
      BitSet addressToEvaluateBitSet = BitSet.valueOf(addressToEvaluateValue);
      BitSet baseAddressBitSet = BitSet.valueOf(baseAddress);
      BitSet wildcardBitSet = BitSet.valueOf(wildcard);
      wildcardBitSet.flip(0, wildcardBitSet.size());
      addressToEvaluateBitSet.and(wildcardBitSet);
      return baseAddressBitSet.equals(addressToEvaluateBitSet);
   }

   @Override
   public int compareTo(ValueRange<IpAddress> otherRange) {
      if (otherRange != null) {
         if (otherRange instanceof IpAddressRange) {
            if (hasMask()) {

               return subnetRange.compareTo(otherRange);
            } else {
               return valueRange.compareTo(otherRange);
            }
         } else {
            throw new IllegalArgumentException("otherRange is not of a comparable type");
         }
      }
      return 1;
   }

   public String format() {
      return format(Ipv6Address.FormatStyle.FULL);
   }

   public String format(Ipv6Address.FormatStyle formatStyle) {
      StringBuilder result = new StringBuilder();

      if (wildcardAddress != null) {
         result.append(getStart().format(formatStyle));
         result.append("/");
         result.append(wildcardAddress.format(formatStyle));
         return result.toString();
      }

      if (hasMask()) {
         result.append(subnetRange.getStart().format(formatStyle));
      } else {
         result.append(getStart().format(formatStyle));
      }
      if (isRange()) {
         result.append("-");
         if (hasMask()) {
            // The end is shown as the network address of its subnet, not the broadcast address
            // held in subnetRange.
            IpAddress maskedValue = getMaskedAddress(subnetRange.getEnd(), maskBits);
            result.append(maskedValue.format(formatStyle)).append("/").append(getMaskBits());
         } else {
            result.append(valueRange.getEnd().format(formatStyle));
         }
      } else {
         if (hasMask()) {
            result.append("/").append(getMaskBits());
         }
      }
      return result.toString();
   }

   @Override
   public String toString() {
      return format(Ipv6Address.FormatStyle.FULL);
   }

   /**
    * IPV4_AND_IPV6 swallows the IPv4 ParseException, and a failure of the IPv6 attempt propagates
    * to the caller.
    */
   public static IpAddressRange parse(ParseType parseType, String text)
      throws ParseException {
      ValidationUtils.checkNull(parseType);
      ValidationUtils.checkEmptyString(text);
      switch (parseType) {
         case IPV4:
            return IpUtils.parseIpv4AddressRangeStringToValue(text);
         case IPV6:
            return IpUtils.parseIpv6AddressRangeStringToValue(text);
         case IPV4_AND_IPV6: {
            try {
               return IpUtils.parseIpv4AddressRangeStringToValue(text);
            } catch (ParseException pe) {
               LOGGER.debug("Could not parse as IPv4 value. Attempting IPv6 parsing.");
            }
            return IpUtils.parseIpv6AddressRangeStringToValue(text);
         }
         default:
            throw new IllegalArgumentException("parseType value not supported");
      }
   }

   public static IpAddressRange parseIpv4AddressRange(String text) throws ParseException {
      return parse(ParseType.IPV4, text);
   }


   /**
    * Requires the exact same class, so a subclass instance never equals an IpAddressRange.
    * isRangeWithMask is not compared; it follows from the fields that are.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == null || !getClass().equals(obj.getClass())) {
         return false;
      }
      final IpAddressRange other = (IpAddressRange) obj;
      return valueRange.equals(other.valueRange) &&
                Objects.equals(subnetRange, other.subnetRange) &&
                Objects.equals(this.wildcardAddress, other.wildcardAddress) &&
                this.maskBits == other.maskBits;
   }

   /**
    * Uses the same fields as equals, so equal instances hash alike. It must run after every field
    * is assigned, which is why each constructor calls it last.
    */
   private int generateHashCode() {
      int hash = 7;
      hash = 31 * hash + valueRange.hashCode();
      if (subnetRange != null) {
         hash = 31 * hash + subnetRange.hashCode();
      }
      if (wildcardAddress != null) {
         hash = 31 * hash + wildcardAddress.hashCode();
      }
      hash = 31 * hash + maskBits;
      return hash;
   }

   /**
    * Returns the value cached at construction instead of recomputing it.
    */
   @Override
   public int hashCode() {
      return hashCode;
   }

}
