/*
 * Translates application identifiers reported by two external flow sources into records from a
 * shared default application table, and falls back to the source's own values when no translation
 * exists. Two lookup tables are built once during class initialization. One is keyed by the nProbe
 * layer-7 protocol number and one by the PAN application name, and each value is fetched from the
 * default mapping by a long key. The public static methods consult the relevant table and return
 * either the mapped record's id and name or the caller's inputs unchanged. The default mapping
 * field must be initialized before both tables, which the field order guarantees.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;

import java.util.Map;

/**
 * This class intends to normalize Application Id for flow created by third party (e.g. nProbe, PAN).
 *
 */
public class FlexApplicationIdNormalization {

  /**
   * Every member is static, so the private constructor keeps the class from being instantiated.
   */
  private FlexApplicationIdNormalization() {

  }

  /**
   * Static fields are initialized in textual order, so this field must stay above the two table
   * fields. Both generate methods read it, and moving it below them would leave it null during
   * their calls and fail class initialization with a NullPointerException.
   */
  private static final NbarEasyQosExporterIdMapping defaultMapping = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping();
  /**
   * Keyed by nProbe's numeric protocol id. The keys are sparse (for example 8, 12 and 16 are
   * absent), and an absent id falls back to the caller's raw values in the normalize methods.
   */
  private static final Map<Integer, NbarEasyQosMappingRecord> nprobeMapping = generateNprobeMapping();
  /**
   * Keyed by the exact application name PAN reports, so lookups use String equality and a name
   * that differs only in case, such as "SSH", finds no entry.
   */
  private static final Map<String, NbarEasyQosMappingRecord> panMapping = generatePanMapping();


  /**
   * Chooses among three cases. A table hit yields the mapped record's id and name. Otherwise a
   * non-null protocol id is paired with the given name, and if the id is null as well, the pair
   * has a null id. For example, id 7 yields the record stored under default key 50331728, while id
   * 8 with name "foo" yields (8L, "foo").
   */
  public static Pair<Long, String> normalizeNprobeAppId(Integer layer7ProtoId, String layer7ProtoName) {
    NbarEasyQosMappingRecord nbarRecord = nprobeMapping.get(layer7ProtoId);
    if (nbarRecord != null) {
      // The record's own id and name replace both inputs, so on a hit layer7ProtoName is discarded
      // entirely.
      return new ImmutablePair<>(nbarRecord.getApplicationId(), nbarRecord.getApplicationName());
    } else if (layer7ProtoId != null) {
      // Unboxes the Integer and widens it to long, so 250 becomes 250L. The name is passed through
      // unchanged, whatever its value.
      return new ImmutablePair<>(new Long(layer7ProtoId), layer7ProtoName);
    } else {
      // Reached only when the lookup missed and the id is null, so callers must accept a null id
      // in the returned pair.
      return new ImmutablePair<>(null, layer7ProtoName);
    }
  }

  /**
   * Gives the same name as the second element of normalizeNprobeAppId for the same arguments: the
   * mapped name on a hit and the given name otherwise. The protocol id affects only the lookup.
   */
  public static String normalizeNprobeAppName(Integer layer7ProtoId, String layer7ProtoName) {
    NbarEasyQosMappingRecord nbarApp = nprobeMapping.get(layer7ProtoId);
    return (nbarApp != null) ? nbarApp.getApplicationName() : layer7ProtoName;
  }

  /**
   * If application name is normalized by PAN, then returns application ID associated with normalized application name.
   *
   * @param panAppId   application Id given by PAN
   * @param panAppName application name given by PAN
   * @return valid application Id and application name
   */
  public static Pair<Long, String> normalizePanAppId(Integer panAppId, String panAppName) {
    // The lookup uses the name alone, and panAppId matters only when the name is not in the table.
    // So (999, "ssh") returns the mapped ssh record's id and name and discards 999, while (999,
    // "custom") returns (999L, "custom").
    NbarEasyQosMappingRecord nbarRecord = panMapping.get(panAppName);
    if (nbarRecord != null) {
      return new ImmutablePair<>(nbarRecord.getApplicationId(), nbarRecord.getApplicationName());
    } else if (panAppId != null) {
      return new ImmutablePair<>(new Long(panAppId), panAppName);
    } else {
      // With no table hit and no id, the pair carries a null id and the unmapped name.
      return new ImmutablePair<>(null, panAppName);
    }
  }

  /**
   * Takes only the name, since the PAN table is keyed by name. On a miss the input name is
   * returned as is, so the output equals the input for any name outside the table.
   */
  public static String normalizePanAppName(String panAppName) {

    ValidationUtils.checkNull(panAppName);

    NbarEasyQosMappingRecord nbarApp = panMapping.get(panAppName);
    return (nbarApp != null) ? nbarApp.getApplicationName() : panAppName;
  }

  /**
   * Builds the nProbe table by pairing each nProbe protocol number with the record the default
   * mapping holds under a long key. The long literals are keys into that mapping, not values
   * stored here. Several protocol numbers and PAN names can resolve to the same record; for
   * example, nProbe 74 and PAN "steam" both use key 218104280.
   */
  private static ImmutableMap<Integer, NbarEasyQosMappingRecord> generateNprobeMapping() {
    ImmutableMapBuilder<Integer, NbarEasyQosMappingRecord> builder = new ImmutableMapBuilder<>();

    // Each put calls defaultMapping.get during class initialization, so the stored record is
    // whatever the default mapping returns for that key at that moment.
    builder.put(0,defaultMapping.get(218103809l));
    builder.put(1,defaultMapping.get(50331669l));
    builder.put(2,defaultMapping.get(50331758l));
    builder.put(3,defaultMapping.get(50331673l));
    builder.put(4,defaultMapping.get(50331791l));
    builder.put(5,defaultMapping.get(50331701l));
    builder.put(6,defaultMapping.get(50332279l));
    builder.put(7,defaultMapping.get(50331728l));
    builder.put(9,defaultMapping.get(50331771l));
    builder.put(10,defaultMapping.get(218103834l));
    builder.put(11,defaultMapping.get(50333697l));
    builder.put(13,defaultMapping.get(50331827l));
    builder.put(14,defaultMapping.get(50331809l));
    builder.put(15,defaultMapping.get(50331825l));
    builder.put(17,defaultMapping.get(218103849l));
    builder.put(18,defaultMapping.get(218103821l));
    builder.put(19,defaultMapping.get(50337080l));
    builder.put(20,defaultMapping.get(50334954l));
    builder.put(21,defaultMapping.get(50332093l));
    builder.put(23,defaultMapping.get(50332643l));
    builder.put(24,defaultMapping.get(50340670l));
    builder.put(25,defaultMapping.get(218103878l));
    builder.put(29,defaultMapping.get(218104376l));
    builder.put(30,defaultMapping.get(218104241l));
    builder.put(34,defaultMapping.get(218103865l));
    builder.put(35,defaultMapping.get(218103866l));
    builder.put(36,defaultMapping.get(218103875l));
    builder.put(37,defaultMapping.get(218103877l));
    builder.put(40,defaultMapping.get(218104107l));
    builder.put(44,defaultMapping.get(218104315l));
    builder.put(48,defaultMapping.get(218104377l));
    builder.put(50,defaultMapping.get(50332202l));
    builder.put(51,defaultMapping.get(50332641l));
    builder.put(54,defaultMapping.get(218104231l));
    builder.put(55,defaultMapping.get(218104236l));
    builder.put(56,defaultMapping.get(218104352l));
    builder.put(57,defaultMapping.get(218104237l));
    builder.put(61,defaultMapping.get(218104348l));
    builder.put(63,defaultMapping.get(218104075l));
    builder.put(65,defaultMapping.get(50331842l));
    builder.put(66,defaultMapping.get(218104135l));
    builder.put(68,defaultMapping.get(218103883l));
    builder.put(70,defaultMapping.get(218104334l));
    builder.put(73,defaultMapping.get(16777328l));
    builder.put(74,defaultMapping.get(218104280l));
    builder.put(77,defaultMapping.get(50331671l));
    builder.put(78,defaultMapping.get(50336997l));
    builder.put(79,defaultMapping.get(218103817l));
    builder.put(80,defaultMapping.get(16777263l));
    builder.put(81,defaultMapping.get(16777217l));
    builder.put(83,defaultMapping.get(16777224l));
    builder.put(84,defaultMapping.get(16777348l));
    builder.put(85,defaultMapping.get(16777305l));
    builder.put(86,defaultMapping.get(16777220l));
    builder.put(87,defaultMapping.get(218103869l));
    builder.put(88,defaultMapping.get(16777243l));
    builder.put(89,defaultMapping.get(218103908l));
    builder.put(90,defaultMapping.get(218103840l));
    builder.put(91,defaultMapping.get(218104261l));
    builder.put(92,defaultMapping.get(50331670l));
    builder.put(94,defaultMapping.get(218103870l));
    builder.put(95,defaultMapping.get(50336217l));
    builder.put(96,defaultMapping.get(50331717l));
    builder.put(97,defaultMapping.get(50332196l));
    builder.put(100,defaultMapping.get(50336708l));
    builder.put(102,defaultMapping.get(16777274l));
    builder.put(103,defaultMapping.get(50332195l));
    builder.put(111,defaultMapping.get(50331736l));
    builder.put(112,defaultMapping.get(50332037l));
    builder.put(113,defaultMapping.get(218104256l));
    builder.put(114,defaultMapping.get(50333082l));
    builder.put(115,defaultMapping.get(50333371l));
    builder.put(119,defaultMapping.get(218104326l));
    builder.put(120,defaultMapping.get(218104325l));
    builder.put(121,defaultMapping.get(50349148l));
    builder.put(122,defaultMapping.get(218104270l));
    builder.put(124,defaultMapping.get(218103890l));
    builder.put(125,defaultMapping.get(218103891l));
    builder.put(126,defaultMapping.get(218104328l));
    builder.put(128,defaultMapping.get(218104412l));
    builder.put(129,defaultMapping.get(50337991l));
    builder.put(132,defaultMapping.get(218103864l));
    builder.put(133,defaultMapping.get(218104265l));
    builder.put(140,defaultMapping.get(218104385l));
    builder.put(141,defaultMapping.get(218104220l));
    builder.put(142,defaultMapping.get(218104361l));
    builder.put(143,defaultMapping.get(218104372l));
    builder.put(144,defaultMapping.get(218105128l));
    builder.put(145,defaultMapping.get(218104242l));
    builder.put(146,defaultMapping.get(50333460l));
    builder.put(147,defaultMapping.get(218104223l));
    builder.put(148,defaultMapping.get(218104302l));
    builder.put(150,defaultMapping.get(50333000l));
    builder.put(151,defaultMapping.get(218103892l));
    builder.put(152,defaultMapping.get(50333800l));
    builder.put(158,defaultMapping.get(218103872l));
    builder.put(159,defaultMapping.get(218104263l));
    builder.put(162,defaultMapping.get(218104255l));
    builder.put(163,defaultMapping.get(218104268l));
    builder.put(164,defaultMapping.get(218103871l));
    builder.put(165,defaultMapping.get(218103874l));
    builder.put(166,defaultMapping.get(50332521l));
    builder.put(167,defaultMapping.get(50341351l));
    builder.put(168,defaultMapping.get(50332331l));
    builder.put(172,defaultMapping.get(50332728l));
    builder.put(173,defaultMapping.get(218104339l));
    builder.put(174,defaultMapping.get(218104226l));
    builder.put(175,defaultMapping.get(50331668l));
    builder.put(176,defaultMapping.get(218104416l));
    builder.put(178,defaultMapping.get(218104411l));
    builder.put(183,defaultMapping.get(218104251l));
    builder.put(187,defaultMapping.get(218104323l));
    builder.put(198,defaultMapping.get(218104418l));
    builder.put(211,defaultMapping.get(218104406l));
    builder.put(214,defaultMapping.get(218104134l));
    builder.put(219,defaultMapping.get(218104303l));

    // The frozen map is what the static field holds. Nothing in this class adds entries after
    // initialization, so every later lookup reads this fixed set.
    return builder.freeze();
  }

  /**
   * Builds the PAN table the same way, keyed by lowercase PAN application names. Because both
   * tables draw on the same default mapping, a PAN name and an nProbe number that point at the
   * same key give identical normalized output, as with "ftp" and nProbe 1 via 50331669.
   */
  private static ImmutableMap<String, NbarEasyQosMappingRecord> generatePanMapping() {
    ImmutableMapBuilder<String, NbarEasyQosMappingRecord> builder = new ImmutableMapBuilder<>();

    builder.put("steam", defaultMapping.get(218104280l));
    builder.put("bittorrent", defaultMapping.get(218103877l));
    builder.put("ali-wangwang", defaultMapping.get(218104389l));
    builder.put("bgp", defaultMapping.get(50331827l));
    builder.put("citrix", defaultMapping.get(218103864l));
    builder.put("viber", defaultMapping.get(218105128l));
    builder.put("lotus-notes", defaultMapping.get(50333000l));
    builder.put("nntp", defaultMapping.get(50331767l));
    builder.put("perfect-dark", defaultMapping.get(218104386l));
    builder.put("ssl", defaultMapping.get(218104261l));
    builder.put("smtp", defaultMapping.get(50331673l));
    builder.put("imap", defaultMapping.get(50331791l));
    builder.put("skype", defaultMapping.get(218103891l));
    builder.put("wlccp", defaultMapping.get(50334535l));
    builder.put("perforce", defaultMapping.get(218104294l));
    builder.put("ftp-data", defaultMapping.get(50331668l));
    builder.put("pop3", defaultMapping.get(50331758l));
    builder.put("apc-powerchute", defaultMapping.get(50333808l));
    builder.put("sap", defaultMapping.get(218103892l));
    builder.put("open-vpn", defaultMapping.get(218104263l));
    builder.put("rsync", defaultMapping.get(50332521l));
    builder.put("msn-file-transfer", defaultMapping.get(218104117l));
    builder.put("ftp", defaultMapping.get(50331669l));
    builder.put("gtalk-file-transfe", defaultMapping.get(218104116l));
    builder.put("lwapp", defaultMapping.get(218104186l));
    builder.put("lwapp", defaultMapping.get(50343870l));
    builder.put("tftp", defaultMapping.get(50331717l));
    builder.put("second-life", defaultMapping.get(218104136l));
    builder.put("nfs", defaultMapping.get(50333697l));
    builder.put("gre", defaultMapping.get(16777263l));
    builder.put("ssh", defaultMapping.get(50331670l));
    builder.put("telnet", defaultMapping.get(50331671l));
    builder.put("teredo", defaultMapping.get(218104134l));
    builder.put("http-audio", defaultMapping.get(218104238l));
    builder.put("http-video", defaultMapping.get(218104240l));
    builder.put("irc", defaultMapping.get(50331842l));
    builder.put("p10", defaultMapping.get(50338313l));
    builder.put("rtcp", defaultMapping.get(218103874l));
    builder.put("ldap", defaultMapping.get(50332037l));
    builder.put("salesforce", defaultMapping.get(218104317l));
    builder.put("http-tunnel", defaultMapping.get(218104243l));
    builder.put("rtsp", defaultMapping.get(50332202l));
    builder.put("avocent", defaultMapping.get(50334859l));
    builder.put("ms-rdp", defaultMapping.get(16777243l));
    builder.put("vnc-http", defaultMapping.get(218104293l));
    builder.put("vnc", defaultMapping.get(218103908l));
    builder.put("pcanywhere", defaultMapping.get(218103840l));
    builder.put("google-docs", defaultMapping.get(218104330l));
    builder.put("google-picasa", defaultMapping.get(218104331l));
    builder.put("mysql", defaultMapping.get(50334954l));
    builder.put("oracle", defaultMapping.get(50341351l));
    builder.put("cvsup", defaultMapping.get(50337647l));
    builder.put("logmein", defaultMapping.get(218104327l));
    builder.put("msn", defaultMapping.get(218103883l));
    builder.put("gmail", defaultMapping.get(218104270l));
    builder.put("gnutella", defaultMapping.get(218103866l));
    builder.put("radmin", defaultMapping.get(50336547l));
    builder.put("tcp-over-dns", defaultMapping.get(218104139l));
    builder.put("yahoo-im", defaultMapping.get(218103885l));
    builder.put("flash", defaultMapping.get(218104107l));
    builder.put("jabber", defaultMapping.get(218104304l));
    builder.put("qq", defaultMapping.get(218104377l));
    builder.put("mgcp", defaultMapping.get(218103870l));
    builder.put("hamachi", defaultMapping.get(50344623l));
    builder.put("outlook-web", defaultMapping.get(218104358l));
    builder.put("icq", defaultMapping.get(218104077l));
    builder.put("rtmp", defaultMapping.get(218104226l));
    builder.put("stun", defaultMapping.get(50336997l));
    builder.put("google-earth", defaultMapping.get(218104249l));
    builder.put("fix", defaultMapping.get(218103882l));

    // The returned map backs panMapping, which both normalizePanAppId and normalizePanAppName
    // consult.
    return builder.freeze();
  }
}
