/*
 * Gives concrete migrators shared helpers for reshaping a Jackson JsonNode tree in place. Paths
 * are dot-separated field names such as "snmpConfig.trapAlarmClass.id". findPath reads,
 * setNodeAtPath writes and creates missing parents, removeNodeAtPath deletes and prunes parents it
 * leaves empty, and moveNode combines the last two. The editing helpers need ObjectNode arguments
 * and throw RuntimeException otherwise.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class DeviceTemplateJsonMigrator {

    /**
     * Returns the migrated tree; an implementation may edit the argument in place and return it.
     */
    abstract JsonNode migrateJson(JsonNode deviceNode);

    /**
     * False both for null, which removeNodeAtPath returns when nothing was removed, and for
     * MissingNode, which findPath returns on a miss.
     */
    boolean has(JsonNode node) {
        return node != null && !node.isMissingNode();
    }

    boolean isArray(JsonNode node) {
        return has(node) && node.isArray();
    }

    /**
     * Each step uses Jackson's findPath, which returns MissingNode instead of null and searches
     * descendants as well as direct fields; after the first miss, that MissingNode is returned.
     */
    JsonNode findPath(String path, JsonNode startingNode) {
        String[] parts = path.split("\\.");
        for (String field : parts) {
            startingNode = startingNode.findPath(field);
            if (startingNode.isMissingNode()) {
                break;
            }
        }
        return startingNode;
    }

    void moveNode(String oldPath, String newPath, JsonNode startingNode) {
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided node was not an ObjectNode");
        }
        // The value is written only if the old path held one, so a missing source never creates
        // the target. Example: moving "pingOids" to "snmpConfig.pingOids" turns {pingOids:[1]}
        // into {snmpConfig:{pingOids:[1]}}.
        JsonNode removedNode = removeNodeAtPath(oldPath, startingNode);
        if (has(removedNode)) {
            setNodeAtPath(newPath, removedNode, startingNode);
        }
    }

    void setNodeAtPath(String path, JsonNode valueNode, JsonNode startingNode) {
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }
        String[] parts = path.split("\\.");
        ObjectNode currentNode = (ObjectNode) startingNode;

        for (int i = 0; i < parts.length; i++) {
            String field = parts[i];
            // The last segment is set, replacing any existing value. Each earlier segment that is
            // missing gets an empty object, so "a.b.c" on {} gives {a:{b:{c:v}}}.
            if (i == parts.length - 1) {
                currentNode.set(field, valueNode);
            } else {
                JsonNode childNode = currentNode.findPath(field);
                if (childNode.isMissingNode()) {
                    childNode = JsonNodeFactory.instance.objectNode();
                    currentNode.set(field, childNode);
                }
                if (!(childNode instanceof ObjectNode)) {
                    throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                }
                currentNode = (ObjectNode) childNode;
            }
        }
    }

    JsonNode removeNodeAtPath(String path, JsonNode startingNode) {
        JsonNode removedNode = null;
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }

        String[] parts = path.split("\\.");
        // Every ObjectNode walked through is kept, so parents emptied by the removal can be pruned
        // afterwards.
        List<ObjectNode> visitedNodes = new ArrayList<>();
        visitedNodes.add((ObjectNode) startingNode);

        ObjectNode currentNode = (ObjectNode) startingNode;
        for (int i = 0; i < parts.length; i++) {
            String field = parts[i];
            JsonNode childNode = currentNode.findPath(field);
            if (i == parts.length - 1) {
                if (!childNode.isMissingNode()) {
                    removedNode = childNode;
                    currentNode.remove(field);
                }
            } else {
                if (childNode.isMissingNode()) {
                    // A missing intermediate field means there is nothing to remove.
                    break;
                }
                if (!(childNode instanceof ObjectNode)) {
                    throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                }
                visitedNodes.add((ObjectNode) childNode);
                currentNode = (ObjectNode) childNode;
            }
        }

        // When the whole path was walked, reversing both lists pairs the deepest node with the
        // last segment. For "a.b.c" on {a:{b:{c:1}}}: c is removed; b is then empty, so it is
        // removed from a; a is then empty, so it is removed from the root. The starting node
        // itself is never removed.
        Collections.reverse(visitedNodes);
        List<String> visitedFields = Arrays.asList(parts);
        Collections.reverse(visitedFields);

        boolean removeNext = false;
        for (int i = 0; i < visitedNodes.size(); i++) {
            ObjectNode node = visitedNodes.get(i);
            String field = visitedFields.get(i);
            if (removeNext) {
                node.remove(field);
                removeNext = false;
            }
            if (node.size() == 0) {
                removeNext = true;
            }
        }
        // Null, not MissingNode, when no value was removed.
        return removedNode;
    }
}
