/*
 * Checks that registering client color listeners on the server-side colors service sends nothing
 * while no color has changed yet. A ClientStreamSender subclass swaps in a recipient list that
 * records each payload in a list instead of sending it. The Camel producer template and the
 * wrapped ColorsService are both proxies that return null for every call. The listeners are added
 * inside a Shiro subject's execute, so the service runs with that subject bound to the thread.
 */
package com.melritix.lanet.server.core.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamUtils;
import com.melritix.lanet.commons.core.colors.ColorChangeListener;
import com.melritix.lanet.commons.core.colors.ColorsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;

class SSPColorsServiceTest {

    /** A second client joining before any color change has no event to replay, so nothing is sent. */
    @Test
    void secondClientBeforeAnyChangeSendsNoEvent() {
        List<BeanInvocation> sent = new ArrayList<>();
        // Every template call does nothing and returns null.
        ProducerTemplate template = (ProducerTemplate) Proxy.newProxyInstance(ProducerTemplate.class.getClassLoader(),
                new Class<?>[]{ProducerTemplate.class}, (proxy, method, args) -> null);
        ClientStreamSender sender = new ClientStreamSender(template, "direct:client") {
            @Override
            public RecipientList createRecipientList() {
                // Overriding send means payloads only land in the list, so its size counts exactly
                // what the service tried to send.
                return new RecipientList("SSPColorsService") {
                    @Override
                    public void send(BeanInvocation payload) {
                        sent.add(payload);
                    }
                };
            }
        };
        ColorsService colors = (ColorsService) Proxy.newProxyInstance(ColorsService.class.getClassLoader(),
                new Class<?>[]{ColorsService.class}, (proxy, method, args) -> null);
        SSPColorsService service = new SSPColorsService(colors, sender);
        Subject subject = new Subject.Builder(new DefaultSecurityManager()).buildSubject();

        subject.execute(() -> {
            // Stream ids 1 and 2 stand for two clients, and the second registration is the point
            // where a replay of an earlier event would be sent.
            service.addColorChangeListener(ClientStreamUtils.makeTypedStreamIdContainer(ColorChangeListener.class, 1));
            service.addColorChangeListener(ClientStreamUtils.makeTypedStreamIdContainer(ColorChangeListener.class, 2));
        });

        // Zero payloads means neither the first nor the second registration sent anything.
        assertEquals(0, sent.size());
    }
}
