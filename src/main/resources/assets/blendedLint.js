'use strict';
// Compiles a theme's templates into the Java classes that the assets runtime writes, finds and
// renders. Filters.template and HostFunctions.renderCss run it through node on standard input.

const ENDS = {if: 'endif', for: 'endfor', macro: 'endmacro', block: 'endblock'};
const FUNCTIONS = ['nav_links', 'setState', 'getState'];
const FILTERS = ['css', 'javascript', 'image'];
const ESCAPES = {'\n': '\\n', '\r': '\\r', '\t': '\\t', '"': '\\"', '\\': '\\\\'};

// Java string literal; other than printable ASCII goes in \u escapes, so any file encoding reads it
function javaString(text) {
    return '"' + text.replace(/[\n\r\t"\\]/g, c => ESCAPES[c])
        .replace(/[^\x20-\x7e]/g, c => '\\u' + c.charCodeAt(0).toString(16).padStart(4, '0')) + '"';
}

function lines(text) {
    return text.split('\n').length - 1;
}

// Splits the source into text, {{ output }} and {% tag %}; {# comments #} are dropped
function tokenize(source, errors) {
    const tokens = [];
    const open = /\{\{|\{%|\{#/g;
    let pos = 0;
    let line = 1;
    while (pos < source.length) {
        open.lastIndex = pos;
        const match = open.exec(source);
        const start = match ? match.index : source.length;
        if (start > pos) tokens.push({type: 'text', value: source.slice(pos, start), line});
        line += lines(source.slice(pos, start));
        if (!match) break;
        const end = source.indexOf({'{{': '}}', '{%': '%}', '{#': '#}'}[match[0]], start + 2);
        if (end < 0) {
            errors.push(`line ${line}: unclosed ${match[0]}`);
            break;
        }
        const inner = source.slice(start + 2, end);
        if (match[0] !== '{#') tokens.push({type: match[0] === '{{' ? 'output' : 'tag', value: inner.trim(), line});
        line += lines(inner);
        pos = end + 2;
    }
    return tokens;
}

// Expressions: literals, a.b lookups, calls, filters, not, == and !=
class ExpressionParser {
    constructor(text) {
        this.tokens = [];
        const lexer = /\s*(?:("(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*')|(\d+)|([A-Za-z_]\w*)|(==|!=|[.|(),]))/y;
        let match;
        while (lexer.lastIndex < text.length && (match = lexer.exec(text))) {
            if (match[1]) this.tokens.push({kind: 'str', value: match[1].slice(1, -1).replace(/\\(.)/g, '$1')});
            else if (match[2]) this.tokens.push({kind: 'int', value: match[2]});
            else if (match[3]) this.tokens.push({kind: 'name', value: match[3]});
            else this.tokens.push({kind: 'op', value: match[4]});
        }
        if (text.slice(lexer.lastIndex).trim()) throw new Error('bad expression');
        this.pos = 0;
    }

    static parse(text) {
        const parser = new ExpressionParser(text);
        const expression = parser.expression();
        if (parser.pos < parser.tokens.length) throw new Error('bad expression');
        return expression;
    }

    peek(value) {
        const token = this.tokens[this.pos];
        return token && token.kind !== 'str' && token.value === value;
    }

    accept(value) {
        if (!this.peek(value)) return false;
        this.pos++;
        return true;
    }

    next(kind) {
        const token = this.tokens[this.pos++];
        if (!token || (kind && token.kind !== kind)) throw new Error('bad expression');
        return token;
    }

    expression() {
        if (this.accept('not')) return {kind: 'not', operand: this.expression()};
        const left = this.filtered();
        for (const op of ['==', '!=']) {
            if (this.accept(op)) return {kind: 'compare', op, left, right: this.filtered()};
        }
        return left;
    }

    filtered() {
        let value = this.primary();
        while (this.accept('|')) {
            const name = this.next('name').value;
            value = {kind: 'filter', name, value, args: this.peek('(') ? this.args() : []};
        }
        return value;
    }

    primary() {
        const token = this.next();
        if (token.kind === 'str' || token.kind === 'int') return token;
        if (token.value === '(') {
            const inner = this.expression();
            if (!this.accept(')')) throw new Error('bad expression');
            return inner;
        }
        if (token.kind !== 'name') throw new Error('bad expression');
        const path = [token.value];
        while (this.accept('.')) path.push(this.next('name').value);
        if (this.peek('(')) return {kind: 'call', path, args: this.args()};
        return {kind: 'lookup', path};
    }

    args() {
        this.next();
        const args = [];
        if (this.accept(')')) return args;
        do {
            args.push(this.expression());
        } while (this.accept(','));
        if (!this.accept(')')) throw new Error('bad expression');
        return args;
    }
}

// One template: its parse tree, then the Java that the runtime expects (see compiler.md)
class Template {
    constructor(source, absolutePath, className, themeName) {
        this.absolutePath = absolutePath;
        this.className = className;
        this.themeName = String(themeName);
        this.basePath = absolutePath.slice(0, absolutePath.lastIndexOf('.'));
        this.packageName = this.basePath.slice(('/' + this.basePath).indexOf('/co/')).replace(/\//g, '.');
        const extension = absolutePath.slice(absolutePath.lastIndexOf('.') + 1);
        this.parentName = extension.charAt(0).toUpperCase() + extension.slice(1) + 'Parent';
        this.errors = [];
        this.macros = {};
        this.blocks = [];
        this.imports = {};
        this.extendsPath = null;
        this.expressions = [];
        this.counter = 0;
        this.body = this.parse(tokenize(source, this.errors));
    }

    parse(tokens) {
        const root = [];
        const open = [{nodes: root}];
        let tags = 0;
        for (const token of tokens) {
            this.line = token.line;
            const nodes = open[open.length - 1].nodes;
            try {
                if (token.type === 'text') nodes.push({kind: 'text', value: token.value});
                else if (token.type === 'output') nodes.push({kind: 'output', value: this.expression(token.value)});
                else this.tag(token, open, tags++ === 0);
            } catch (e) {
                this.errors.push(`line ${token.line}: ${e.message}`);
            }
        }
        for (const unclosed of open.slice(1)) {
            this.errors.push(`line ${unclosed.line}: missing ${ENDS[unclosed.node.kind]}`);
        }
        return root;
    }

    tag(token, open, first) {
        const [, name, rest] = /^(\w*)\s*([\s\S]*)$/.exec(token.value);
        const top = open[open.length - 1];
        const syntax = (pattern, text = rest) => {
            const match = pattern.exec(text);
            if (!match) throw new Error(`bad ${name} tag: ${rest}`);
            return match;
        };
        let node;
        switch (name) {
            case 'if':
                node = {kind: 'if', test: this.expression(rest), body: [], orElse: null};
                break;
            case 'for': {
                const [, item, list] = syntax(/^(\w+)\s+in\s+([\s\S]+)$/);
                node = {kind: 'for', item, list: this.expression(list), body: []};
                break;
            }
            case 'macro': {
                const [, macroName, params] = syntax(/^(\w+)\s*\(([^)]*)\)$/);
                const parameters = params.trim() ? params.split(',').map(param => {
                    const [, paramName, value] = syntax(/^\s*(\w+)\s*(?:=([\s\S]*))?$/, param);
                    return {name: paramName, value: value === undefined ? null : this.expression(value)};
                }) : [];
                node = {kind: 'macro', name: macroName, parameters, body: []};
                this.macros[macroName] = node;
                break;
            }
            case 'block':
                node = {kind: 'block', name: syntax(/^(\w+)$/)[1], body: []};
                this.blocks.push(node);
                break;
            case 'else':
                if (top.node && top.node.kind === 'if' && !top.node.orElse) {
                    top.nodes = top.node.orElse = [];
                    return;
                }
                throw new Error('stray else');
            case 'set': {
                const [, variable, value] = syntax(/^(\w+)\s*=([\s\S]+)$/);
                top.nodes.push({kind: 'set', variable, value: this.expression(value)});
                return;
            }
            case 'include':
                top.nodes.push({kind: 'include', path: this.path(rest)});
                return;
            case 'import': {
                const [, path, alias] = syntax(/^([\s\S]+?)\s+as\s+(\w+)$/);
                this.imports[alias] = this.path(path);
                top.nodes.push({kind: 'import', path: this.imports[alias]});
                return;
            }
            case 'extends':
                if (!first) throw new Error('extends must be the first tag');
                this.extendsPath = this.path(rest);
                return;
            default:
                if (top.node && name === ENDS[top.node.kind]) {
                    open.pop();
                    return;
                }
                throw new Error(Object.values(ENDS).includes(name) ? `stray ${name}` : `unknown tag ${name}`);
        }
        top.nodes.push(node);
        open.push({node, nodes: node.body, line: token.line});
    }

    expression(text) {
        let value;
        try {
            value = ExpressionParser.parse(text);
        } catch (e) {
            throw new Error(`expression does not parse: ${text}`);
        }
        this.expressions.push({value, line: this.line});
        return value;
    }

    path(text) {
        const path = this.expression(text);
        if (path.kind !== 'str') throw new Error('a template path must be a string');
        return path.value;
    }

    // Calls and filters name functions that exist, so the Java compiles
    check() {
        const visit = (value, line) => {
            if (!value || typeof value !== 'object') return;
            if (value.kind === 'call') {
                const [name] = value.path;
                const known = value.path.length === 1 ? FUNCTIONS.includes(name) || this.macros[name]
                    : value.path.length === 2 && this.imports[name] !== undefined;
                if (!known) this.errors.push(`line ${line}: unknown function ${value.path.join('.')}`);
            }
            if (value.kind === 'filter' && !FILTERS.includes(value.name)) {
                this.errors.push(`line ${line}: unknown filter ${value.name}`);
            }
            Object.values(value).forEach(child => visit(child, line));
        };
        this.expressions.forEach(({value, line}) => visit(value, line));
    }

    java(value, context) {
        const args = (list) => list.map(arg => this.java(arg, context));
        const host = 'assets.HostFunctionRegistry.get()';
        switch (value.kind) {
            case 'str': return javaString(value.value);
            case 'int': return `java.lang.Integer.valueOf(${value.value})`;
            case 'lookup': return `_val(${[context, ...value.path.map(javaString)].join(', ')})`;
            case 'not': return `java.lang.Boolean.valueOf(!_true(${this.java(value.operand, context)}))`;
            case 'compare':
                return `java.lang.Boolean.valueOf(${value.op === '!=' ? '!' : ''}_str(${this.java(value.left, context)})`
                    + `.equals(_str(${this.java(value.right, context)})))`;
            case 'filter': {
                const target = this.java(value.value, context);
                if (value.name === 'css') {
                    return `${host}.css(_map(${target}), _map(${context}.get("theme")), ${javaString(this.absolutePath)})`;
                }
                if (value.name === 'javascript') return `${host}.javascript(_map(${target}), _map(${context}.get("theme")))`;
                return `${host}.image(${[target, ...args(value.args).map(arg => `_str(${arg})`)].join(', ')})`;
            }
            case 'call': {
                const [name, macro] = value.path;
                if (macro) {
                    return `assets.TemplateObject.callMacro(${[javaString(macro), javaString(this.absolutePath),
                        javaString(this.imports[name]), ...args(value.args)].join(', ')})`;
                }
                if (name === 'nav_links') return `${host}.nav_links(${context}, _str(${args(value.args)[0]}))`;
                if (name === 'setState' || name === 'getState') {
                    return `${host}.${name}(${args(value.args).map(arg => `_str(${arg})`).join(', ')})`;
                }
                if (value.args.length === this.macros[name].parameters.length) return `${name}(${args(value.args).join(', ')})`;
                return `${name}.invoke(${args(value.args).join(', ')})`;
            }
        }
    }

    // The Java statements of a list of nodes, appending to out and reading the map named context
    statements(nodes, context, indent) {
        const code = [];
        for (const node of nodes) {
            switch (node.kind) {
                case 'text':
                    code.push(`out.append(${javaString(node.value)});`);
                    break;
                case 'output':
                    code.push(`out.append(_str(${this.java(node.value, context)}));`);
                    break;
                case 'set':
                    code.push(`${context}.put(${javaString(node.variable)}, ${this.java(node.value, context)});`);
                    break;
                case 'if':
                    code.push(`if (_true(${this.java(node.test, context)})) {`,
                        ...this.statements(node.body, context, '    '));
                    if (node.orElse) code.push('} else {', ...this.statements(node.orElse, context, '    '));
                    code.push('}');
                    break;
                case 'for': {
                    const n = ++this.counter;
                    code.push(`for (Object item${n} : _list(${this.java(node.list, context)})) {`,
                        `    java.util.Map<String, Object> context${n} = new java.util.HashMap<>(${context});`,
                        `    context${n}.put(${javaString(node.item)}, item${n});`,
                        ...this.statements(node.body, `context${n}`, '    '), '}');
                    break;
                }
                case 'include': {
                    const name = node.path.slice(0, node.path.lastIndexOf('.')).replace(/[^A-Za-z0-9]/g, '_');
                    const className = name.charAt(0).toUpperCase() + name.slice(1);
                    code.push(this.templateCall(node.path, className, context),
                        `out.append(assets.TemplateObject.callRender(${context}, `
                        + `${[this.basePath, className].map(javaString).join(', ')}));`);
                    break;
                }
                case 'import':
                    code.push(this.templateCall(node.path, 'ImportCode', context));
                    break;
                case 'block':
                    code.push(`out.append(_block(${javaString(node.name)}, ${context}));`);
                    break;
            }
        }
        return code.map(line => indent + line);
    }

    // The Filters.template call that writes the class of another template of the theme
    templateCall(path, className, context) {
        return `assets.Filters.template(assets.TemplateObject.templateLoader(${javaString(path)}, ${context}), `
            + `${[this.absolutePath, className, this.packageName, this.themeName].map(javaString).join(', ')});`;
    }

    // A method body that renders nodes into out and returns it
    renderBody(nodes, indent) {
        return [`${indent}StringBuilder out = new StringBuilder();`,
            ...this.statements(nodes, 'context', indent), `${indent}return out.toString();`];
    }

    // The members that both classes share: _get_block, macros and the lookup helpers
    members(blockMethod) {
        const code = ['    public assets.TemplateObject _get_block(String name) {', '        switch (name) {'];
        for (const block of this.blocks) {
            code.push(`            case ${javaString(block.name)}: return new assets.TemplateObject() {`,
                '                public String _render(java.util.Map<String, Object> context) throws Exception {',
                ...this.renderBody(block.body, '                    '), '                }', '            };');
        }
        code.push('            default: return assets.NullTemplate.getInstance();', '        }', '    }', '', ...blockMethod);
        for (const macro of Object.values(this.macros)) {
            const params = macro.parameters.map((param, i) => `Object p${i}`).join(', ');
            const defaults = macro.parameters.map((param, i) => `args.length > ${i} ? args[${i}] : `
                + (param.value ? this.java(param.value, 'java.util.Map.of()') : 'null'));
            code.push('', `    public static String ${macro.name}(${params}) throws Exception {`,
                '        java.util.Map<String, Object> context = new java.util.HashMap<>();',
                ...macro.parameters.map((param, i) => `        context.put(${javaString(param.name)}, p${i});`),
                ...this.renderBody(macro.body, '        '), '    }', '',
                `    public static assets.LambdaFunction ${macro.name} = args -> {`, '        try {',
                `            return ${macro.name}(${defaults.join(', ')});`,
                '        } catch (Exception e) {', '            throw new RuntimeException(e);', '        }', '    };');
        }
        code.push(...HELPERS);
        return code;
    }

    // The public class renders the page; with extends it hands over to <Ext>Parent (compiler.md)
    publicClass() {
        const code = [`public class ${this.className} extends assets.TemplateObject {`,
            `    public ${this.className}() {}`, '',
            '    public String render(java.util.Map<String, Object> context) throws Exception {',
            '        context = new java.util.HashMap<>(context);'];
        if (this.extendsPath === null) {
            code.push(...this.renderBody(this.body, '        '));
        } else {
            const parent = javaString(`${this.packageName}.${this.parentName}`);
            code.push(...this.statements(this.body.filter(node => ['set', 'import'].includes(node.kind)), 'context', '        '),
                `        ${this.templateCall(this.extendsPath, this.parentName, 'context')}`,
                `        assets.TemplateObject.resolveExtends(context, ${javaString(this.absolutePath)});`,
                '        Class<?> parentClass;', '        try {', `            parentClass = Class.forName(${parent});`,
                '        } catch (ClassNotFoundException e) {', '            return "";', '        }',
                '        assets.TemplateObject parent = (assets.TemplateObject) parentClass.getDeclaredConstructor().newInstance();',
                '        _set_parent(parent);', '        return parent._render(context);');
        }
        code.push('    }', '', '    public java.util.Map<String, Object> getLocalContext() {',
            '        java.util.Map<String, Object> context = new java.util.HashMap<>();', '        try {',
            ...this.statements(this.body.filter(node => node.kind === 'set'), 'context', '            '),
            '        } catch (Exception e) {', '            throw new RuntimeException(e);', '        }',
            '        return context;', '    }', '',
            ...this.members(['    String _block(String name, java.util.Map<String, Object> context) throws Exception {',
                '        return _get_block(name)._render(context);', '    }']), '}');
        return code.join('\n');
    }

    // The same template as a parent: each block renders the last descendant's, else its own
    parentClass() {
        return ['class ParentTemplate extends assets.TemplateObject {',
            '    public String _render(java.util.Map<String, Object> context) throws Exception {',
            '        context = new java.util.HashMap<>(context);', ...this.renderBody(this.body, '        '), '    }', '',
            ...this.members(['    String _block(String name, java.util.Map<String, Object> context) throws Exception {',
                '        assets.TemplateObject block = _get_last_descendant()._get_block(name);',
                '        return (block != assets.NullTemplate.getInstance() ? block : _get_block(name))._render(context);',
                '    }']), '}'].join('\n');
    }
}

const HELPERS = `
    static Object _val(Object value, String... keys) {
        for (String key : keys) {
            value = value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    static String _str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static boolean _true(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof java.util.Collection) return !((java.util.Collection<?>) value).isEmpty();
        if (value instanceof java.util.Map) return !((java.util.Map<?, ?>) value).isEmpty();
        return value != null && !"".equals(value);
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Object> _list(Object value) {
        return value instanceof java.util.List ? (java.util.List<Object>) value : java.util.List.of();
    }

    @SuppressWarnings("unchecked")
    static java.util.Map<String, Object> _map(Object value) {
        return (java.util.Map<String, Object>) value;
    }`.split('\n');

// Used as new Compiler({}); it keeps no options
class Compiler {
    // The Java source of the template, or only the lint comment when it has errors
    compileTemplate(source, theme, absolutePath, className, themeName) {
        const template = new Template(source, absolutePath, className, themeName);
        template.check();
        if (template.errors.length) {
            const line = (error) => Number(error.split(/\D+/)[1]);
            const errors = template.errors.sort((a, b) => line(a) - line(b)).map(error => error.replace(/[^\x20-\x5b\x5d-\x7e]|\*\//g, '?'));
            return ['/*Errors found in the template', ...errors].join('\n');
        }
        return `${template.publicClass()}\n//#BlockTemplate#\n${template.parentClass()}\n/*`;
    }
}

module.exports = {Compiler};
