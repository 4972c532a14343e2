/*
 * Lists the protocol codes and marks a fixed group of them as down-payment protocols. Every code
 * except F counts as having rules. Lookups compare against constant names, so callers pass the
 * code as a string.
 */
package cn.mirevo.trade.sal.common.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum ProtocolCodeEnum {
    F,
    B,
    M,
    SM,
    DM,
    Q,
    GQ,
    S,
    QA,
    D,
    DJ,
    DY,
    GJ,
    JW,
    W,
    G,
    X,
    Y,
    SY,
    AZ,
    Z,
    H,
    L,
    GK,

    K,

    J,

    JD,

    JC,

    C,

    CA,
    CB,
    CD,

    N,
    NL,
    ND,

    A,

    E,

    I,

    O,

    P,
    SP,

    R,

    T,

    U,

    DK,

    JQ,

    JZ,

    JS,

    JM,

    JA,

    JN,

    AA,

    SN,
    SQ,
    SJ,
    ;

    private static final Set<String> names;
    /**
     * Eighteen codes count as down-payment protocols. The list is public and not final, so
     * isDownPayProtocol reflects whatever the list holds at the moment of the call.
     */
    public static List<String> downPayProtocolCodes = Lists.newArrayList(
            X.name(), Y.name(),
            SY.name(), Z.name(), AZ.name(), N.name(),
            NL.name(), ND.name(), E.name(), P.name(),
            SP.name(), AA.name(), U.name(), DK.name(), JZ.name(),
            JS.name(), JN.name(), SN.name()
    );

    static {
        names = Arrays.stream(ProtocolCodeEnum.values()).map(Enum::name).collect(Collectors.toSet());
    }

    public static boolean contains(String v) {
        return names.contains(v);
    }

    /**
     * True for any string other than "F", including null and strings that are not codes at all;
     * for example, hasRule("unknown") is true.
     */
    public static boolean hasRule(String v) {
        return !F.name().equals(v);
    }

    /**
     * Linear search over the list; null or a code outside the group returns false.
     */
    public static boolean isDownPayProtocol(String protocolCode) {
        return downPayProtocolCodes.contains(protocolCode);
    }
}
