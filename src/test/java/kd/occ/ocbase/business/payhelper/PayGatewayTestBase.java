/*
 * Before each test, saves a store and three payment modes whose service is FinPayTradeService. It
 * then saves an audited, store-scoped configuration for each mode, with URLs pointing at a
 * PayGateway that is opened for that test and closed after it. The RSA key pairs are split between
 * the two sides: the configurations carry the merchant's private key and the platform's public
 * key, and the gateway gets the platform's private key and the merchant's public key. Subclasses
 * add configurations with config() and build requests for the store with counter() and refundOf().
 */
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.StoreTestBase;
import kd.occ.ocbase.common.enums.ControlModeEnum;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import standin.payment.PayGateway;

/** A store with Kingdee-finance, UnionPay and WeChat configurations pointing at a local gateway stand-in started for each test. */
abstract class PayGatewayTestBase extends StoreTestBase {
    /**
     * Keys of three payment modes, looked up by code. They become the ids of the saved
     * ocdbd_paymode rows and the channel of each configuration entry.
     */
    static final long KD = PaymentModeEnum.getKey("kingdeefinancepay");
    static final long UMS = PaymentModeEnum.getKey("umsscan");
    static final long WX = PaymentModeEnum.getKey("wechatpayment");
    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final String WX_CODE = "134567890123456789";
    static KeyPair merchant;
    static KeyPair platform;
    PayGateway gateway;
    Object[] finParams;
    long store;

    /**
     * Static, so every test of a class shares the same two key pairs, while the gateway and store
     * are rebuilt for each test.
     */
    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchant = generator.generateKeyPair();
        platform = generator.generateKeyPair();
    }

    @AfterEach
    void stopGateway() {
        gateway.close();
    }

    /**
     * Base64 of the key's encoded form. For these RSA keys that is X.509 for a public key and
     * PKCS#8 for a private one, which matches the private_key_pkcs8 param.
     */
    static String text(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    @BeforeEach
    void payData() throws Exception {
        gateway = new PayGateway(text(platform.getPrivate()));
        gateway.merchant("M1", text(merchant.getPublic()), KEY);
        // W1, used by the WeChat configuration, is registered without a public key, only the
        // shared KEY.
        gateway.merchant("W1", null, KEY);
        // Seven key/value pairs, which config() reads two at a time; py4 relies on that count.
        // Both finance URLs go to the same gateway path.
        finParams = new Object[]{"mch_id", "M1", "key", KEY, "private_key_pkcs8", text(merchant.getPrivate()),
                "kingdeefinance_payurl", gateway.url("/finpay"), "ums_payurl", gateway.url("/finpay"),
                "kingdeefinance_public_key", text(platform.getPublic()), "ums_public_key", text(platform.getPublic())};
        store = (long) save("ocdbd_channel").getPkValue();
        for (long mode : new long[]{KD, UMS, WX}) {
            save("ocdbd_paymode", "id", mode, "service", FinPayTradeService.class.getName());
        }
        config(store, KD, finParams);
        config(store, UMS, finParams);
        config(store, WX, "appid", "wxapp", "mch_id", "W1", "key", KEY, "wechat_payurl", gateway.url("/wxpay"));
    }

    /** An audited, enabled configuration of one channel for one store (null: all stores). */
    DynamicObject config(Object branch, long channel, Object... params) {
        DynamicObject config = create("ocdbd_payconfigs", "status", StatusEnum.AUDIT.getValue(), "enable", "1", "onstoreeffect", true,
                "controlmode", branch == null ? ControlModeEnum.ALLSTORE.getValue() : "B");
        DynamicObject entry = fill(config.getDynamicObjectCollection("entryentity").addNew(), "channel", channel);
        // params alternate key and value; an odd count fails with ArrayIndexOutOfBoundsException
        // on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            fill(entry.getDynamicObjectCollection("subentryentity").addNew(), "paramkey", params[i], "paramvalue", params[i + 1]);
        }
        if (branch != null) {
            fill(config.getDynamicObjectCollection("treeentryentity").addNew(), "branch", branch, "isapply", true);
        }
        return save(config);
    }

    CheckOutCounterInfo counter() {
        CheckOutCounterInfo info = new CheckOutCounterInfo();
        info.setStoreId(store);
        info.setBody("咖啡");
        info.setOpenId("openid-1");
        return info;
    }

    RefundInfo refundOf(String outTradeNo) {
        RefundInfo info = new RefundInfo();
        info.setStoreId(store);
        info.setOutTradeNo(outTradeNo);
        return info;
    }

    static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }
}
