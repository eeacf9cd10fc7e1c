/*
 * Wraps a list of Issue objects, which stays null until assigned.
 */
package ir.elnonor.pishkhan.service.model;

import java.util.List;

public class Issues {
    public List<Issue> issues;
}
