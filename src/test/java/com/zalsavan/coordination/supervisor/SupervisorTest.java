/*
 * Drives SupervisorAgent, HITLApproval, AgentRecoveryManager and SandboxedExecution with
 * stub-backed agents whose replies are fixed or scripted. Guardrail checks are made both through
 * the supervisor and directly on the approval guardrail. Recovery is triggered repeatedly on one
 * agent to walk the policy's escalation ladder. The sandbox is run against an agent that sleeps
 * past its time limit.
 */
package com.zalsavan.coordination.supervisor;

import static com.zalsavan.coordination.decision.DefaultGroupDecisionFrameworkTest.group;

import com.zalsavan.agents.Agent;
import com.zalsavan.coordination.groups.DefaultAgentGroup;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SupervisorTest {

    static Agent agent(String id) {
        return new Agent(id, id, new StubLLMClient(id));
    }

    @Test
    void humanApprovalGatesMatchingActions() {
        // The approval handler answers every request by completing its approval with false, so any
        // action matching the 'delete' keyword is rejected at once.
        HITLApproval hitl = new HITLApproval(Set.of("delete"), request -> request.approval().complete(false));
        SupervisorAgent supervisor = new SupervisorAgent(group(agent("a")), List.of(hitl));

        Guardrail.GuardrailResult read = supervisor.checkAction("a", "read file", null);
        assertTrue(read.allowed());
        assertEquals(Guardrail.GuardrailSeverity.INFO, read.severity());
        // Upper-case 'DELETE db' still matches the lower-case keyword, while 'read file' matches
        // nothing and passes at INFO severity.
        Guardrail.GuardrailResult delete = supervisor.checkAction("a", "DELETE db", null);
        assertFalse(delete.allowed());
        assertEquals("Rejected by human", delete.reason());
        assertEquals(Guardrail.GuardrailSeverity.BLOCK, delete.severity());
        // A HashMap is used because Map.of rejects null values; the null entry checks that the
        // guardrail copes with a context that contains one.
        Map<String, Object> context = new HashMap<>();
        context.put("table", null);
        assertEquals("Rejected by human", hitl.check("a", "delete row", context).reason());
    }

    @Test
    void recoveryRestartsThenEscalatesThenEjects() {
        DefaultAgentGroup group = group(agent("a"), agent("b"));
        AgentRecoveryManager manager = new AgentRecoveryManager(new SupervisorAgent(group),
                AgentRecoveryManager.RecoveryPolicy.builder().maxRetries(3).cooldown(Duration.ZERO).escalateAfter(2).build());
        List<String> escalations = new ArrayList<>();
        manager.addListener(new AgentRecoveryManager.RecoveryListener() {
            public void onHealthCheckFailed(AgentRecoveryManager.HealthStatus status) {
            }

            public void onRecoveryAttempt(AgentRecoveryManager.RecoveryResult result) {
            }

            public void onEscalation(String agentId, int failedAttempts) {
                escalations.add(agentId + failedAttempts);
            }
        });

        List<AgentRecoveryManager.RecoveryAction> actions = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Trace with maxRetries 3 and escalateAfter 2: attempts one and two restart, the third
            // escalates and reports 3 failed attempts to the listener, and the fourth ejects 'a'
            // from the group.
            actions.add(manager.triggerRecovery("a", "down").actionTaken());
        }
        assertEquals(List.of(AgentRecoveryManager.RecoveryAction.RESTART, AgentRecoveryManager.RecoveryAction.RESTART,
                AgentRecoveryManager.RecoveryAction.ESCALATE, AgentRecoveryManager.RecoveryAction.EJECT), actions);
        assertEquals(List.of("a3"), escalations);
        assertFalse(group.getMember("a").isPresent());

        manager.addHealthCheck("b", agent -> false);
        assertFalse(manager.runHealthChecks().get(0).healthy());
        // One failing run of b's health check both reports b unhealthy and raises its retry count
        // to 1.
        assertEquals(1, manager.getRetryCount("b"));
    }

    @Test
    void defaultPolicyEscalatesBeforeEjecting() {
        AgentRecoveryManager manager = new AgentRecoveryManager(new SupervisorAgent(group(agent("a"))),
                AgentRecoveryManager.RecoveryPolicy.builder().cooldown(Duration.ZERO).build());
        List<AgentRecoveryManager.RecoveryAction> actions = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            actions.add(manager.triggerRecovery("a", "down").actionTaken());
        }
        // With only the cooldown overridden, the defaults give three restarts before the fourth
        // attempt escalates and the fifth ejects.
        assertEquals(List.of(AgentRecoveryManager.RecoveryAction.RESTART, AgentRecoveryManager.RecoveryAction.RESTART,
                AgentRecoveryManager.RecoveryAction.RESTART, AgentRecoveryManager.RecoveryAction.ESCALATE,
                AgentRecoveryManager.RecoveryAction.EJECT), actions);
    }

    @Test
    void sandboxTimesOutASlowAgent() {
        Agent slow = new Agent("s", "s", new StubLLMClient("s", p -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "late";
        }));
        // The 50 ms limit is well under the stub's 300 ms sleep, so the sandbox reports an
        // incomplete run; the message prints the limit in Duration's ISO-8601 form, PT0.05S.
        SandboxedExecution.SandboxResult result = SandboxedExecution.execute(slow, "t",
                new SandboxedExecution.SandboxConfig(Duration.ofMillis(50), 0, Set.of(), false));
        assertFalse(result.completed());
        assertEquals("Execution timed out after PT0.05S", result.error());
        // A stub with no scripted rule, run under the default config, answers prompt 't' with 'f
        // on: t'.
        assertEquals("f on: t", SandboxedExecution.execute(agent("f"), "t", SandboxedExecution.SandboxConfig.defaults()).result());
    }
}
