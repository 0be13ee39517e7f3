/* Fills the console tables: the operations of the aggregate OpenAPI document and the MCP tools.
   Both documents are fetched from this origin relative to the console page. */
(function () {
    "use strict";

    function cell(row, text, cls) {
        var td = document.createElement("td");
        td.textContent = text == null ? "" : String(text);
        if (cls) {
            td.className = cls;
        }
        row.appendChild(td);
    }

    function load(url, statusId, fill) {
        var status = document.getElementById(statusId);
        if (!status) {
            return;
        }
        fetch(url, { headers: { "Accept": "application/json" }, credentials: "same-origin" })
            .then(function (response) {
                if (!response.ok) {
                    throw new Error("HTTP " + response.status);
                }
                return response.json();
            })
            .then(function (doc) {
                status.textContent = fill(doc) + " found.";
            })
            .catch(function (error) {
                status.textContent = "Not available (" + error.message + ").";
            });
    }

    var METHODS = ["get", "put", "post", "delete", "options", "head", "patch", "trace"];

    load("openapi", "openapi-status", function (doc) {
        var body = document.querySelector("#openapi-operations tbody");
        var count = 0;
        var paths = doc.paths || {};
        Object.keys(paths).forEach(function (path) {
            METHODS.forEach(function (method) {
                var operation = paths[path][method];
                if (!operation) {
                    return;
                }
                var row = document.createElement("tr");
                cell(row, method, "method");
                cell(row, path);
                cell(row, operation.operationId);
                cell(row, operation.summary);
                body.appendChild(row);
                count++;
            });
        });
        return count + " operation(s)";
    });

    load("../mcp/tools", "mcp-status", function (doc) {
        var body = document.querySelector("#mcp-tools tbody");
        var tools = doc.tools || [];
        tools.forEach(function (tool) {
            var schema = tool.inputSchema || {};
            var required = schema.required || [];
            var args = Object.keys(schema.properties || {}).map(function (name) {
                return required.indexOf(name) >= 0 ? name + "*" : name;
            });
            var row = document.createElement("tr");
            cell(row, tool.name);
            cell(row, tool.description);
            cell(row, args.join(", "));
            body.appendChild(row);
        });
        return tools.length + " tool(s)";
    });
}());
