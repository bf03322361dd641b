// Stand-in for the platform's convert-rule cache (kd.bos.entity.botp.ConvertRuleCache): rules are the product's botp/<ruleId>.json files.
package kd.bos.entity.botp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

public class ConvertRuleCache {
    private static final ClassLoader LOADER = ConvertRuleCache.class.getClassLoader();

    /** The rule of that id, or null when there is none. */
    public static ConvertRuleElement loadRule(String ruleId) {
        try (InputStream in = LOADER.getResourceAsStream("botp/" + ruleId + ".json")) {
            return in == null ? null : new ConvertRuleElement(JSON.parseObject(
                    new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), Feature.OrderedField));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The one enabled rule from the source entity to the target entity, as the platform picks when a push names none. */
    public static ConvertRuleElement findRule(String sourceEntity, String targetEntity) {
        URL dir = LOADER.getResource("botp");
        String[] files;
        try {
            files = dir == null ? new String[0] : new File(dir.toURI()).list();
        } catch (URISyntaxException e) {
            throw new KDBizException(e.getMessage());
        }
        for (String file : files) {
            ConvertRuleElement rule = loadRule(file.replace(".json", ""));
            if (rule.isEnabled() && rule.getSourceEntityNumber().equals(sourceEntity) && rule.getTargetEntityNumber().equals(targetEntity)) {
                return rule;
            }
        }
        throw new KDBizException(String.format("没有从%s到%s的转换规则。", sourceEntity, targetEntity));
    }
}
