// Stand-in for the loader's Mixin service bootstrap: names the agent's service.
package standin.agent;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class AgentMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "standin";
    }

    @Override
    public String getServiceClassName() {
        return AgentMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
