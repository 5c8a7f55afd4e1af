package com.elvalio.kit.plan;

/**
 * Something a PlanItem can stand for. PlanItem only keeps it; nothing implements it yet.
 */
public interface Plannable {
}
