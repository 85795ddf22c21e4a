/* Shared helpers of the pages: posting, listing with paging, files and signatures. */
var App = {
    /* lookup maps that several pages share */
    rxdjLx: {1: '幼儿园', 2: '幼升小', 3: '小升初'},
    rxdjZt: {1: '待部门工会审核', 2: '待校工会审核', 3: '校工会同意', 4: '校工会不同意'},
    knbfZt: {1: '待部门工会审核', 2: '待校工会审核', 3: '部门工会不同意', 4: '校工会同意', 5: '校工会不同意'},
    wwjZt: {1: '待部门工会审核', 2: '待校工会审核', 3: '部门工会不同意', 4: '校工会已审核'},
    lxyZt: {1: '待部门工会审核', 2: '部门工会不通过', 3: '待校工会审核', 4: '校工会不通过', 5: '通过', 6: '已推荐'},
    knlx: {1: '生病住院', 3: '去世'},
    qs: function (data) {
        var p = new URLSearchParams();
        Object.keys(data || {}).forEach(function (k) {
            var v = data[k];
            if (v === null || v === undefined) return;
            (Array.isArray(v) ? v : [v]).forEach(function (x) {
                p.append(k, typeof x === 'object' ? JSON.stringify(x) : x);
            });
        });
        return p.toString();
    },
    json: function (r) {
        return r.json();
    },
    /* form-encoded post; an array goes as repeated keys */
    post: function (url, data) {
        return fetch(url, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: App.qs(data)}).then(App.json);
    },
    /* JSON body post, for objects with nested lists */
    postJson: function (url, obj) {
        return fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(obj)}).then(App.json);
    },
    postForm: function (url, formData) {
        return fetch(url, {method: 'POST', body: formData}).then(App.json);
    },
    /* the data of a Result, or the answer as it is */
    data: function (res) {
        return res && res.code !== undefined && 'data' in res ? res.data : res;
    },
    done: function (res) {
        alert(res && res.code !== undefined && res.code !== 0 ? (res.msg || '操作失败') : '操作成功');
        return res;
    },
    open: function (url, data) {
        window.open(url + '?' + App.qs(data));
    },
    /* posts the form on submit, with the chosen image of the file input under its name; url may be a function of the data; ok() on success */
    submit: function (form, url, ok, file, name) {
        form.onsubmit = function (e) {
            e.preventDefault();
            var d = App.form(form);
            App.dataUrl(file).then(function (img) {
                if (img) d[name] = img;
                return App.post(typeof url === 'function' ? url(d) : url, d);
            }).then(App.done).then(function (res) { if (res.code === 0) ok(); });
        };
    },
    /* a search form's fields; a keyword searches the given column */
    search: function (form, column) {
        var d = App.form(form);
        if (d.searchKeyword) d.searchName = column;
        return d;
    },
    /* a record as "key：value" lines; a review in it as its reviewer, opinion and time */
    lines: function (d) {
        var s = '';
        Object.keys(d || {}).forEach(function (k) {
            var v = d[k];
            if (v !== null && typeof v === 'object') v = v.username ? [v.username, v.auditOpinion, v.auditTime].join(' ') : null;
            if (v !== null && v !== '') s += k + '：' + v + '\n';
        });
        return s;
    },
    /* the filled fields of a form, files left out */
    form: function (form) {
        var o = {};
        new FormData(form).forEach(function (v, k) {
            if (!(v instanceof File) && v !== '') o[k] = v;
        });
        return o;
    },
    fill: function (form, obj) {
        Object.keys(obj || {}).forEach(function (k) {
            if (form.elements[k] && form.elements[k].type !== 'file' && obj[k] !== null && typeof obj[k] !== 'object') form.elements[k].value = obj[k];
        });
    },
    /* puts the file on the FTP server; answers {filename, filepath} */
    upload: function (file) {
        var fd = new FormData();
        fd.append('file', file);
        return App.postForm('/platform/file/upload', fd).then(App.data);
    },
    uploadAll: function (input) {
        return Promise.all(Array.prototype.map.call(input.files, App.upload));
    },
    /* a signature image as a data URL; null without an input or a chosen file */
    dataUrl: function (input) {
        var file = input && input.files[0];
        if (!file) return Promise.resolve(null);
        return new Promise(function (ok) {
            var r = new FileReader();
            r.onload = function () { ok(r.result); };
            r.readAsDataURL(file);
        });
    },
    /* a table of rows: cols [[key, title]], actions [[label, function(row), shown(row) if only on some rows]] */
    table: function (el, rows, cols, actions) {
        var t = document.createElement('table'), h = t.insertRow();
        t.border = 1;
        cols.concat(actions && actions.length ? [['', '操作']] : []).forEach(function (c) {
            h.insertCell().textContent = c[1];
        });
        rows.forEach(function (row) {
            var tr = t.insertRow();
            cols.forEach(function (c) {
                var v = typeof c[0] === 'function' ? c[0](row) : row[c[0]];
                tr.insertCell().textContent = v === null || v === undefined ? '' : v;
            });
            if (actions && actions.length) {
                var td = tr.insertCell();
                actions.forEach(function (a) {
                    if (a[2] && !a[2](row)) return;
                    var b = document.createElement('button');
                    b.textContent = a[0];
                    b.onclick = function () { a[1](row); };
                    td.appendChild(b);
                });
            }
        });
        el.innerHTML = '';
        el.appendChild(t);
    },
    /* a paged list: {el, url, params(), cols, actions}; answers {load(page)} */
    list: function (opts) {
        var state = {pageNumber: 1, pageSize: opts.pageSize || 10};
        var box = document.createElement('div'), pager = document.createElement('div');
        opts.el.innerHTML = '';
        opts.el.appendChild(box);
        opts.el.appendChild(pager);
        function load(n) {
            if (n) state.pageNumber = n;
            var params = Object.assign({}, opts.params ? opts.params() : {}, state);
            return App.post(opts.url, params).then(function (res) {
                var p = App.data(res) || {}, rows = Array.isArray(p) ? p : (p.list || []);
                App.table(box, rows, opts.cols, opts.actions);
                var total = p.totalCount === undefined ? rows.length : p.totalCount, pages = Math.max(1, Math.ceil(total / state.pageSize));
                pager.innerHTML = '';
                pager.appendChild(document.createTextNode('共 ' + total + ' 条 第 ' + state.pageNumber + '/' + pages + ' 页 '));
                [['上一页', state.pageNumber - 1], ['下一页', state.pageNumber + 1]].forEach(function (b) {
                    var btn = document.createElement('button');
                    btn.textContent = b[0];
                    btn.disabled = b[1] < 1 || b[1] > pages;
                    btn.onclick = function () { load(b[1]); };
                    pager.appendChild(btn);
                });
                return p;
            });
        }
        load(1);
        return {load: load};
    }
};
