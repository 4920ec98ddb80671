/*
 * Covers DAGExecutor, PipelineExecutor, SagaExecutor, ConditionalWorkflow and the pausable
 * ExecutionPlan, each fed stub agents whose replies are scripted lambdas. The scripts capture the
 * prompt a step receives, so tests can assert how earlier outputs are passed forward. They also
 * record whether a slow call ran to the end, which shows that a timeout interrupts the call rather
 * than just abandoning it. Results are checked through WorkflowResult's ordered step results and
 * its error text.
 */
package com.zalsavan.coordination.workflow;

import com.zalsavan.agents.Agent;
import com.zalsavan.stubs.StubLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class WorkflowTest {

    /**
     * out replies '<id>-out' and failing always throws 'boom', giving every executor a predictable
     * success and failure.
     */
    static Agent agent(String id, Function<String, String> rule) {
        return new Agent(id, id, new StubLLMClient(id, rule));
    }

    static Agent out(String id) {
        return agent(id, p -> id + "-out");
    }

    static Agent failing(String id) {
        return agent(id, p -> { throw new IllegalStateException("boom"); });
    }

    /**
     * Lists step ids in the order the result holds them, which is used to assert execution and
     * compensation order.
     */
    static List<String> ids(WorkflowResult r) {
        return r.stepResults().stream().map(WorkflowContext.StepResult::stepId).toList();
    }

    @Test
    void dagJoinsParallelBranchesFailsDependentsAndRefusesCycles() {
        AtomicReference<String> dPrompt = new AtomicReference<>();
        // A context that records slowly (as one persisting its results would) must still hand
        // each step its dependencies' outputs.
        WorkflowContext slow = new WorkflowContext("dag") {
            // Sleeping before super keeps each result unstored for 30 ms after its step finishes.
            @Override
            public void recordStepResult(String stepId, StepResult result) {
                try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
                super.recordStepResult(stepId, result);
            }
        };
        // a runs first, b and c both depend on it, and d joins them; d's prompt must carry both
        // branch outputs under 'Input from' headers.
        WorkflowResult r = DAGExecutor.builder().step("a", out("a"))
                .step("b", out("b"), List.of("a")).step("c", out("c"), List.of("a"))
                .step("d", agent("d", p -> { dPrompt.set(p); return "d-out"; }), List.of("b", "c"))
                .build().execute(slow);
        assertTrue(r.success());
        assertEquals(4, r.stepResults().size());
        assertTrue(dPrompt.get().contains("Input from 'b':\nb-out"), dPrompt.get());
        assertTrue(dPrompt.get().contains("Input from 'c':\nc-out"), dPrompt.get());

        WorkflowResult failed = DAGExecutor.builder().step("a", failing("a"))
                .step("b", out("b"), List.of("a")).build().execute(new WorkflowContext("f"));
        assertFalse(failed.success());
        // A failed step fails its dependents without running them, and the errors are joined as
        // '<id>: <message>' separated by '; '.
        assertEquals("a: boom; b: Dependency 'a' failed", failed.error());

        var cycle = DAGExecutor.builder().step("a", out("a"), List.of("b")).step("b", out("b"), List.of("a"));
        // The cycle is caught when build() runs, before any step executes.
        assertEquals("DAG contains a cycle", assertThrows(IllegalStateException.class, cycle::build).getMessage());
    }

    @Test
    void dagSkipsARootStepWhoseConditionIsFalse() {
        AtomicReference<String> called = new AtomicReference<>();
        WorkflowContext context = new WorkflowContext("dry");
        context.put("mode", "dry-run");
        WorkflowResult r = DAGExecutor.builder()
                .step(WorkflowStep.of("publish", agent("publish", p -> { called.set(p); return "published"; }))
                        .withCondition(c -> "live".equals(c.getData().get("mode"))))
                .build().execute(context);
        // A false condition on a root step records 'SKIPPED' as its output and never calls the
        // agent.
        assertEquals("SKIPPED", r.stepResults().get(0).output());
        assertNull(called.get());
    }

    @Test
    void pipelineFeedsEachOutputForward() {
        AtomicReference<String> s2Prompt = new AtomicReference<>();
        WorkflowResult r = PipelineExecutor.builder().step("s1", out("s1"))
                .step("s2", agent("s2", p -> { s2Prompt.set(p); return "s2-out"; }))
                .build().execute(new WorkflowContext("p"));
        assertTrue(r.success());
        assertEquals(List.of("s1-out", "s2-out"), r.stepResults().stream().map(WorkflowContext.StepResult::output).toList());
        // The pipeline puts the previous step's id and output into the next step's prompt.
        assertTrue(s2Prompt.get().contains("Previous step 's1' output:\ns1-out"));
    }

    @Test
    void sagaCompensatesCompletedStepsInReverse() {
        WorkflowResult r = SagaExecutor.builder()
                .step(WorkflowStep.of("s1", out("s1")).withCompensation(WorkflowStep.of("c1", out("c1"))))
                .step(WorkflowStep.of("s2", out("s2")).withCompensation(WorkflowStep.of("c2", out("c2"))))
                .step(WorkflowStep.of("s3", failing("s3")).withCompensation(WorkflowStep.of("c3", out("c3"))))
                .build().execute(new WorkflowContext("saga"));
        assertFalse(r.success());
        // s3 fails, so the completed s2 and s1 are compensated in reverse order; c3 does not run
        // because s3 never completed.
        assertEquals(List.of("s1", "s2", "s3", "c2", "c1"), ids(r));
        assertEquals("Failed at step 's3': boom", r.error());
    }

    @Test
    void sagaInterruptsAStepCallThatOutlastsItsTimeout() throws Exception {
        AtomicBoolean applied = new AtomicBoolean();
        WorkflowResult r = SagaExecutor.builder()
                .step(WorkflowStep.of("s1", out("s1")).withCompensation(WorkflowStep.of("c1", out("c1"))))
                .step(WorkflowStep.of("s2", agent("s2", p -> {
                    try { Thread.sleep(300); } catch (InterruptedException e) { return "interrupted"; }
                    applied.set(true);
                    return "s2-out";
                })).withTimeout(50))
                .build().execute(new WorkflowContext("saga"));
        // The timeout of 50 fails s2 and triggers only c1. Waiting past the stub's 300 ms sleep
        // then shows applied stayed false, meaning the stub's sleep was interrupted rather than
        // left running.
        assertEquals(List.of("s1", "s2", "c1"), ids(r));
        Thread.sleep(500);
        assertFalse(applied.get());
    }

    @Test
    void pipelineAndDagInterruptAStepCallThatOutlastsItsTimeout() throws Exception {
        AtomicBoolean applied = new AtomicBoolean();
        Agent slow = agent("slow", p -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { return "interrupted"; }
            applied.set(true);
            return "late";
        });
        assertFalse(PipelineExecutor.builder().step(WorkflowStep.of("p", slow).withTimeout(50))
                .build().execute(new WorkflowContext("p")).success());
        assertFalse(DAGExecutor.builder().step(WorkflowStep.of("d", slow).withTimeout(50))
                .build().execute(new WorkflowContext("d")).success());
        Thread.sleep(500);
        // Same check for the other two executors: if either left the timed-out call running,
        // applied would be true after the 500 ms wait.
        assertFalse(applied.get());
    }

    @Test
    void conditionalWorkflowFailsWhenALoopIterationOrTheMatchedBranchFails() {
        WorkflowResult loop = ConditionalWorkflow.builder().loop("L", failing("L"), LoopCondition.maxIterations(3))
                .step("after", out("after")).build().execute(new WorkflowContext("cw"));
        assertFalse(loop.success());
        // A failing loop body stops the loop after its first iteration, L[0], and the later step
        // never runs.
        assertEquals(List.of("L[0]"), ids(loop));
        WorkflowResult branch = ConditionalWorkflow.builder().step("s", out("s"))
                .branch("s", Branch.otherwise().then("b", failing("b")))
                .build().execute(new WorkflowContext("cw"));
        assertFalse(branch.success());
        // A failing step in the matched branch fails the whole workflow, and the error carries
        // that step's message.
        assertEquals("Step 'b' failed: boom", branch.error());
    }

    @Test
    void conditionalWorkflowTakesTheMatchingBranchAndLoops() {
        WorkflowContext ctx = new WorkflowContext("cw");
        ctx.put("k", "x");
        WorkflowResult r = ConditionalWorkflow.builder().step("s", out("s"))
                .branch("s", Branch.when(c -> "x".equals(c.getData().get("k"))).then("fast", out("fast")),
                        Branch.otherwise().then("slow", out("slow")))
                .loop("L", out("L"), LoopCondition.maxIterations(3))
                .build().execute(ctx);
        assertTrue(r.success());
        // k is 'x', so the first branch matches and slow is skipped; the loop then runs its three
        // iterations, named L[0] to L[2].
        assertEquals(List.of("s", "fast", "L[0]", "L[1]", "L[2]"), ids(r));
    }

    @Test
    void planPausesResumesAndCancels() throws Exception {
        // Both passes share one setup (start, then pause during step 1) and differ only in whether
        // the plan is then cancelled or resumed.
        for (boolean cancel : new boolean[] {false, true}) {
            CountDownLatch started = new CountDownLatch(1);
            Function<String, String> slow = p -> {
                started.countDown();
                try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return "ok";
            };
            ExecutionPlan plan = ExecutionPlan.builder().id("plan")
                    .step("1", agent("1", slow)).step("2", agent("2", slow)).step("3", agent("3", slow)).build();
            var future = plan.start(new WorkflowContext("plan"));
            // Pause is requested only once step 1 is running, so exactly that step should finish.
            started.await();
            plan.pause();
            await(() -> plan.completedSteps().size() == 1);
            // Waiting another 150 ms exceeds a 100 ms step, so if step 2 had started despite the
            // pause it would have completed and the count would read 2.
            Thread.sleep(150);
            assertEquals(ExecutionPlan.State.PAUSED, plan.state());
            assertEquals(1, plan.completedSteps().size());
            if (cancel) {
                plan.cancel();
                WorkflowResult r = future.get();
                // The message reports the steps finished so far out of the total.
                assertEquals("Cancelled at step 1/3", r.error());
                assertEquals(ExecutionPlan.State.CANCELLED, plan.state());
            } else {
                plan.resume();
                WorkflowResult r = future.get();
                assertTrue(r.success());
                assertEquals(3, r.stepResults().size());
                assertEquals(ExecutionPlan.State.COMPLETED, plan.state());
            }
        }
    }

    @Test
    void planPassesEarlierOutputsOnAndStaysCancelledWhenCancelledInItsFinalStep() throws Exception {
        AtomicReference<String> s2Prompt = new AtomicReference<>();
        AtomicReference<ExecutionPlan> plan = new AtomicReference<>();
        // The AtomicReference lets s2's lambda reach the plan it belongs to, since the lambda is
        // created before build() returns that plan.
        plan.set(ExecutionPlan.builder().step("s1", out("s1"))
                .step("s2", agent("s2", p -> { s2Prompt.set(p); plan.get().cancel(); return "s2-out"; })).build());
        WorkflowResult r = plan.get().start(new WorkflowContext("plan")).get();
        assertTrue(s2Prompt.get().contains("s1-out"), s2Prompt.get());
        assertFalse(r.success());
        // Cancelling from inside the last step still leaves the plan CANCELLED and the result
        // failed, even though the step returned normally.
        assertEquals(ExecutionPlan.State.CANCELLED, plan.get().state());
    }

    /**
     * Polls every 5 ms for up to 400 tries, about two seconds, and returns quietly on timeout; the
     * caller's following assertions then report the failure.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
    }
}
