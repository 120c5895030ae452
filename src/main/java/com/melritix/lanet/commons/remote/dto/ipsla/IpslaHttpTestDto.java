/*
 * Carries the results of one HTTP-type test as nullable Float measurements on top of the shared
 * IpslaTestDto state. The measurements are round-trip times, min/avg/max latency, per-phase
 * latencies, timeouts, error counts and a latest-failure value. The first constructor fixes the
 * test type to IpSla.Type.HTTP, and the second copies another instance after the superclass copy.
 * getColor lets the base class choose a color and then switches it to orange when a failure was
 * recorded. equals, hashCode, toString and the copy constructor each handle the superclass first
 * and then all fifteen local fields, so a new field must be added to all four.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;
import java.util.Objects;

public class IpslaHttpTestDto extends IpslaTestDto {


   /**
    * Every measurement is a boxed Float that stays null until a setter or the copy constructor
    * fills it. Null means there is no value: equals treats it as different from 0, and getColor
    * checks for it before comparing.
    */
   private Float dnsRtt;
   private Float tcpConnectRtt;

   private Float transactionRtt;
   private Float minLatency;
   private Float avgLatency;
   private Float maxLatency;


   private Float dnsLatency;
   private Float tcpConnectLatency;
   private Float transactionLatency;
   private Float dnsTimeout;
   private Float tcpConnectTimeout;
   private Float transactionTimeout;
   private Float dnsErrors;
   private Float httpErrors;
   private Float latestFailure;

   /**
    * The test type is fixed here, so callers supply only the device serial and the id.
    */
   public IpslaHttpTestDto(DeviceSerial deviceSerial, String id) {
      super(deviceSerial, id, IpSla.Type.HTTP);
   }

   /**
    * Copies the superclass state first, then each field through its getter. Float is immutable, so
    * sharing the boxed values still leaves the two instances independent of each other.
    */
   public IpslaHttpTestDto(IpslaHttpTestDto httpTestDto) {
      super(httpTestDto);
      dnsRtt = httpTestDto.getDnsRtt();
      tcpConnectRtt = httpTestDto.getTcpConnectRtt();
      transactionRtt = httpTestDto.getTransactionRtt();
      minLatency = httpTestDto.getMinLatency();
      avgLatency = httpTestDto.getAvgLatency();
      maxLatency = httpTestDto.getMaxLatency();
      dnsLatency = httpTestDto.getDnsLatency();
      tcpConnectLatency = httpTestDto.getTcpConnectLatency();
      transactionLatency = httpTestDto.getTransactionLatency();
      dnsTimeout = httpTestDto.getDnsTimeout();
      tcpConnectTimeout = httpTestDto.getTcpConnectTimeout();
      transactionTimeout = httpTestDto.getTransactionTimeout();
      dnsErrors = httpTestDto.getDnsErrors();
      httpErrors = httpTestDto.getHttpErrors();
      latestFailure = httpTestDto.getLatestFailure();
   }

   public Float getDnsRtt() {
      return dnsRtt;
   }

   public void setDnsRtt(Float dnsRtt) {
      this.dnsRtt = dnsRtt;
   }

   public Float getTcpConnectRtt() {
      return tcpConnectRtt;
   }

   public void setTcpConnectRtt(Float tcpConnectRtt) {
      this.tcpConnectRtt = tcpConnectRtt;
   }

   public Float getTransactionRtt() {
      return transactionRtt;
   }

   public void setTransactionRtt(Float transactionRtt) {
      this.transactionRtt = transactionRtt;
   }

   public Float getMinLatency() {
      return minLatency;
   }

   public void setMinLatency(Float minRtt) {
      this.minLatency = minRtt;
   }

   public Float getAvgLatency() {
      return avgLatency;
   }

   public void setAvgLatency(Float avgRtt) {
      this.avgLatency = avgRtt;
   }

   public Float getMaxLatency() {
      return maxLatency;
   }

   public void setMaxLatency(Float maxRtt) {
      this.maxLatency = maxRtt;
   }

   public Float getDnsLatency() {
      return dnsLatency;
   }

   public void setDnsLatency(Float dnsLatency) {
      this.dnsLatency = dnsLatency;
   }

   public Float getTcpConnectLatency() {
      return tcpConnectLatency;
   }

   public void setTcpConnectLatency(Float tcpConnectLatency) {
      this.tcpConnectLatency = tcpConnectLatency;
   }

   public Float getTransactionLatency() {
      return transactionLatency;
   }

   public void setTransactionLatency(Float transactionLatency) {
      this.transactionLatency = transactionLatency;
   }

   public Float getDnsTimeout() {
      return dnsTimeout;
   }

   public void setDnsTimeout(Float dnsTimeout) {
      this.dnsTimeout = dnsTimeout;
   }

   public Float getTcpConnectTimeout() {
      return tcpConnectTimeout;
   }

   public void setTcpConnectTimeout(Float tcpConnectTimeout) {
      this.tcpConnectTimeout = tcpConnectTimeout;
   }

   public Float getTransactionTimeout() {
      return transactionTimeout;
   }

   public void setTransactionTimeout(Float transactionTimeout) {
      this.transactionTimeout = transactionTimeout;
   }

   public Float getDnsErrors() {
      return dnsErrors;
   }

   public void setDnsErrors(Float dnsErrors) {
      this.dnsErrors = dnsErrors;
   }

   public Float getHttpErrors() {
      return httpErrors;
   }

   public void setHttpErrors(Float httpErrors) {
      this.httpErrors = httpErrors;
   }

   public Float getLatestFailure() {
      return latestFailure;
   }

   public void setLatestFailure(Float latestFailure) {
      this.latestFailure = latestFailure;
   }

   @Override
   public Color getColor() {
      // The base color is only replaced, never combined. With latestFailure null or 0 the base
      // color is returned unchanged; with 2.0 it becomes orange.
      Color color = super.getColor();
      // The null test has to come first, because unboxing a null Float for the > comparison would
      // throw NullPointerException.
      if (latestFailure !=null && latestFailure > 0) {
         color = Color.ORANGE;
      }
      return color;
   }

   @Override
   public String toString() {
      // Nests the base text inside this class's brackets, e.g. IpslaHttpTestDto[<base text>,
      // dnsRtt=..., ...]. Unset fields print as null.
      return this.getClass().getSimpleName() + "[" + super.toString() + ", dnsRtt=" + getDnsRtt() + ", tcpConnectRtt=" + getTcpConnectRtt() + ", transactionRtt=" + getTransactionRtt() + ", minLatency=" + getMinLatency() + ", avgLatency=" + getAvgLatency() + ", maxLatency=" + getMaxLatency() +  ", dnsLatency=" + getDnsLatency() + ", tcpConnectLatency=" + getTcpConnectLatency() + ", transactionLatency=" + getTransactionLatency() + ", dnsTimeout=" + getDnsTimeout() + ", tcpConnectTimeout=" + getTcpConnectTimeout() + ", transactionTimeout=" + getTransactionTimeout() + ", dnsErrors=" + getDnsErrors()  + ", httpErrors=" + getHttpErrors() + ", latestFailure=" + getLatestFailure() + "]";
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // Comparing getClass rather than using instanceof means a subclass instance never equals an
      // IpslaHttpTestDto, which keeps equals symmetric.
      if (obj == null || getClass() != obj.getClass())
         return false;
      IpslaHttpTestDto other = (IpslaHttpTestDto) obj;
      // The base fields are checked first and the chain stops at the first mismatch.
      // Objects.equals on Float compares bit patterns, so two NaN values are equal while 0.0 and
      // -0.0 are not, and two nulls are equal.
      return super.equals(obj)
            && Objects.equals(getDnsRtt(), other.getDnsRtt()) && Objects.equals(getTcpConnectRtt(), other.getTcpConnectRtt()) && Objects.equals(getTransactionRtt(), other.getTransactionRtt())
            && Objects.equals(getMinLatency(), other.getMinLatency()) && Objects.equals(getAvgLatency(), other.getAvgLatency()) && Objects.equals(getMaxLatency(), other.getMaxLatency())
            && Objects.equals(getDnsLatency(), other.getDnsLatency()) && Objects.equals(getTcpConnectLatency(), other.getTcpConnectLatency()) && Objects.equals(getTransactionLatency(), other.getTransactionLatency())
            && Objects.equals(getDnsTimeout(), other.getDnsTimeout()) && Objects.equals(getTcpConnectTimeout(), other.getTcpConnectTimeout()) && Objects.equals(getTransactionTimeout(), other.getTransactionTimeout())
            && Objects.equals(getDnsErrors(), other.getDnsErrors()) && Objects.equals(getHttpErrors(), other.getHttpErrors()) && Objects.equals(getLatestFailure(), other.getLatestFailure());
   }

   @Override
   public int hashCode() {
      // Seeds with 3 plus the base hash, then folds in each field with the multiplier 59, where a
      // null adds 0. For example, a base hash of 0 with only dnsRtt set gives (177 + hash of
      // dnsRtt) times 59^14, and int overflow wraps silently. The fields must match those in
      // equals so that equal objects hash alike.
      int hash = 3 + super.hashCode();
      hash = 59 * hash + Objects.hashCode(this.dnsRtt);
      hash = 59 * hash + Objects.hashCode(this.tcpConnectRtt);
      hash = 59 * hash + Objects.hashCode(this.transactionRtt);
      hash = 59 * hash + Objects.hashCode(this.minLatency);
      hash = 59 * hash + Objects.hashCode(this.avgLatency);
      hash = 59 * hash + Objects.hashCode(this.maxLatency);
      hash = 59 * hash + Objects.hashCode(this.dnsLatency);
      hash = 59 * hash + Objects.hashCode(this.tcpConnectLatency);
      hash = 59 * hash + Objects.hashCode(this.transactionLatency);
      hash = 59 * hash + Objects.hashCode(this.dnsTimeout);
      hash = 59 * hash + Objects.hashCode(this.tcpConnectTimeout);
      hash = 59 * hash + Objects.hashCode(this.transactionTimeout);
      hash = 59 * hash + Objects.hashCode(this.dnsErrors);
      hash = 59 * hash + Objects.hashCode(this.httpErrors);
      hash = 59 * hash + Objects.hashCode(this.latestFailure);
      return hash;
   }


}
